/*
 * Signs a user in with email and password, then copies the user's profile and exam statistics from
 * the users node into the AppPrefs preferences before opening MainActivity. The button click
 * checks the two fields, disables the button while Firebase Auth works, and restores it on
 * failure. On success, cacheProfileAndGoToMain reads the database once. goToMain then runs whether
 * that read finds data, finds nothing or is cancelled. Two text links open the password reset and
 * signup screens.
 */
package com.velnonor.livemcq

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_login)
        // Edge-to-edge drawing puts content under the system bars, so the root view is padded by
        // their insets.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainLogin)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        val etEmail = findViewById<TextInputEditText>(R.id.etEmail)
        val etPassword = findViewById<TextInputEditText>(R.id.etPassword)
        val btnLogin = findViewById<MaterialButton>(R.id.btnLogin)

        findViewById<View>(R.id.tvForgotPassword).setOnClickListener { startActivity(Intent(this, ForgotPasswordActivity::class.java)) }
        findViewById<View>(R.id.tvGoToSignup).setOnClickListener { startActivity(Intent(this, SignupActivity::class.java)) }

        btnLogin.setOnClickListener {
            val email = etEmail.text.toString().trim()
            val password = etPassword.text.toString().trim()
            if (email.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, getString(R.string.please_fill_all), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Disabling the button stops a second tap from starting another sign-in while the
            // first is pending.
            btnLogin.isEnabled = false
            btnLogin.text = getString(R.string.please_wait)
            FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password).addOnCompleteListener { task ->
                val uid = FirebaseAuth.getInstance().currentUser?.uid
                if (task.isSuccessful && uid != null) {
                    cacheProfileAndGoToMain(uid)
                } else {
                    btnLogin.isEnabled = true
                    btnLogin.text = getString(R.string.login_button)
                    Toast.makeText(this, getString(R.string.invalid_login), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    // SplashActivity-র মতোই users/{uid} প্রোফাইল AppPrefs-এ ক্যাশ করে হোমে যাওয়া
    private fun cacheProfileAndGoToMain(uid: String) {
        // isLoggedIn is saved before the profile read, so it is set even when that read is
        // cancelled.
        val sharedPref = getSharedPreferences("AppPrefs", MODE_PRIVATE)
        sharedPref.edit().putBoolean("isLoggedIn", true).apply()
        FirebaseDatabase.getInstance().getReference("users").child(uid).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.exists()) {
                    val editor = sharedPref.edit()
                    // Empty values are skipped, which keeps whatever was stored before under that
                    // key.
                    snapshot.child("name").getSafeString().let { if (it.isNotEmpty()) editor.putString("userName", it) }
                    snapshot.child("email").getSafeString().let { if (it.isNotEmpty()) editor.putString("userEmail", it) }
                    snapshot.child("phone").getSafeString().let { if (it.isNotEmpty()) editor.putString("userPhone", it) }
                    val stats = snapshot.child("stats")
                    // All six counters are written on every read that finds the user, even when
                    // stats is absent, so earlier values under these keys are always overwritten.
                    for (key in listOf("totalExams", "passedExams", "failedExams", "totalQuestionsPlayed", "totalCorrectAnswers", "totalWrongAnswers")) {
                        editor.putInt(key, stats.child(key).getSafeInt())
                    }
                    editor.apply()
                }
                goToMain()
            }
            override fun onCancelled(error: DatabaseError) { goToMain() }
        })
    }

    private fun goToMain() {
        Toast.makeText(this, getString(R.string.login_success), Toast.LENGTH_SHORT).show()
        val intent = Intent(this, MainActivity::class.java)
        // NEW_TASK together with CLEAR_TASK drops the back stack, so Back from MainActivity does
        // not return to this screen.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }
}
