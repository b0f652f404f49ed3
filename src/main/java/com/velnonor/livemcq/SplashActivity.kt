/*
 * Plays a staggered entrance for the logo, name, subtitle and loader, then after a fixed delay
 * sends the user to login or to the main screen. With no signed-in Firebase user it opens
 * LoginActivity. With a signed-in user it marks isLoggedIn, keeps that user's node synced, and
 * reads the node once. It copies the profile fields and exam stats into the AppPrefs preferences
 * before opening MainActivity. A cancelled read still goes to MainActivity without caching
 * anything.
 */
package com.velnonor.livemcq

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

/**
 * Suppresses the lint check named CustomSplashScreen for this activity.
 */
@SuppressLint("CustomSplashScreen")
class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_splash)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainSplash)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Bottom padding is zero, so only the top and side system-bar insets push the content
            // in.
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, 0)
            insets
        }

        // Initialize Views
        val logo = findViewById<View>(R.id.cvLogo)
        val appName = findViewById<View>(R.id.tvAppName)
        val subTitle = findViewById<View>(R.id.tvSubTitle)
        val lottie = findViewById<View>(R.id.lottieLoading)

        // Set initial states
        logo.alpha = 0f
        logo.scaleX = 0.8f
        logo.scaleY = 0.8f
        logo.translationY = 50f
        appName.alpha = 0f
        appName.translationY = 30f
        subTitle.alpha = 0f
        subTitle.translationY = 30f
        lottie.alpha = 0f

        // Animator Sequence
        val animSet = AnimatorSet()

        // Logo Animation (Scale + Translate + Alpha)
        val logoAlpha = ObjectAnimator.ofFloat(logo, "alpha", 0f, 1f)
        val logoScaleX = ObjectAnimator.ofFloat(logo, "scaleX", 0.8f, 1f)
        val logoScaleY = ObjectAnimator.ofFloat(logo, "scaleY", 0.8f, 1f)
        val logoTranslateY = ObjectAnimator.ofFloat(logo, "translationY", 50f, 0f)

        // Title Animation (Delayed)
        val appNameAlpha = ObjectAnimator.ofFloat(appName, "alpha", 0f, 1f)
        val appNameTranslateY = ObjectAnimator.ofFloat(appName, "translationY", 30f, 0f)
        // Start delays stagger the views while every animator still runs in one set: logo at 0 ms,
        // name at 100, subtitle at 200, loader at 400.
        appNameAlpha.startDelay = 100
        appNameTranslateY.startDelay = 100

        // Subtitle Animation (More Delayed)
        val subTitleAlpha = ObjectAnimator.ofFloat(subTitle, "alpha", 0f, 1f)
        val subTitleTranslateY = ObjectAnimator.ofFloat(subTitle, "translationY", 30f, 0f)
        subTitleAlpha.startDelay = 200
        subTitleTranslateY.startDelay = 200

        // Loading Animation (Most Delayed)
        val lottieAlpha = ObjectAnimator.ofFloat(lottie, "alpha", 0f, 1f)
        lottieAlpha.startDelay = 400

        animSet.playTogether(
            logoAlpha, logoScaleX, logoScaleY, logoTranslateY,
            appNameAlpha, appNameTranslateY,
            subTitleAlpha, subTitleTranslateY,
            lottieAlpha
        )
        animSet.interpolator = FastOutSlowInInterpolator()
        // Start delays are not stretched by this, so the loader, starting at 400 ms, ends at 900
        // ms.
        animSet.duration = 500 // Duration for each individual animation
        animSet.start()

        // At 1200 ms the last animation has been done for 300 ms before navigation is decided.
        Handler(Looper.getMainLooper()).postDelayed({
            checkLoginStatus()
        }, 1200)
    }

    private fun checkLoginStatus() {
        val currentUser = FirebaseAuth.getInstance().currentUser

        if (currentUser == null) {
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            finish()
        } else {
            val uid = currentUser.uid
            val sharedPref = getSharedPreferences("AppPrefs", MODE_PRIVATE)
            // The flag is written before the database read, so it is set even if the read is
            // cancelled.
            sharedPref.edit().putBoolean("isLoggedIn", true).apply()

            // App-এর অফলাইন মোড নিশ্চিত করতে ইউজারের ডেটোবেস কি-প ডেটা ক্যাশে সিন্ক করছি
            val dbRefForSync = FirebaseDatabase.getInstance().getReference("users").child(uid)
            // keepSynced is set on a separate reference to the same users/uid path that the
            // listener below reads.
            dbRefForSync.keepSynced(true)

            val userRef = FirebaseDatabase.getInstance().getReference("users").child(uid)

            val listener = object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // Removing the listener on its first callback turns it into a one-time read,
                    // so later changes to the node cannot start MainActivity again.
                    userRef.removeEventListener(this)
                    if (snapshot.exists()) {
                        val name = snapshot.child("name").getSafeString()
                        val email = snapshot.child("email").getSafeString()
                        val phone = snapshot.child("phone").getSafeString()
                        val statsSnap = snapshot.child("stats")
                        val editor = sharedPref.edit()
                        
                        // Empty profile strings are skipped, so any value already cached under
                        // that key is kept.
                        if (name.isNotEmpty()) editor.putString("userName", name)
                        if (email.isNotEmpty()) editor.putString("userEmail", email)
                        if (phone.isNotEmpty()) editor.putString("userPhone", phone)
                        
                        // Stats counts are written unconditionally, replacing earlier cached
                        // counts with whatever getSafeInt gives for each child.
                        editor.putInt("totalExams", statsSnap.child("totalExams").getSafeInt())
                        editor.putInt("passedExams", statsSnap.child("passedExams").getSafeInt())
                        editor.putInt("failedExams", statsSnap.child("failedExams").getSafeInt())
                        editor.putInt("totalQuestionsPlayed", statsSnap.child("totalQuestionsPlayed").getSafeInt())
                        editor.putInt("totalCorrectAnswers", statsSnap.child("totalCorrectAnswers").getSafeInt())
                        editor.putInt("totalWrongAnswers", statsSnap.child("totalWrongAnswers").getSafeInt())
                        editor.apply()
                    }
                    // Navigation happens whether or not the node exists; a missing node changes no
                    // cached fields beyond isLoggedIn.
                    startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                    finish()
                }
                // Failure falls through to MainActivity too, with only isLoggedIn updated.
                override fun onCancelled(error: DatabaseError) { 
                    userRef.removeEventListener(this)
                    startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                    finish() 
                }
            }
            userRef.addValueEventListener(listener)
        }
    }
}
