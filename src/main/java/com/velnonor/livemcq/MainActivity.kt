/*
 * Home screen with a navigation drawer, a bottom bar, an auto-advancing banner slider, a user
 * header with profile photo and streak, and entry cards that each start another screen with fixed
 * extras. Every persistent Firebase listener goes through listen, which records the reference and
 * listener pair so onDestroy can remove them all. The slider is driven by sliderRunnable on
 * sliderHandler: each page change reschedules it four seconds out, onResume restarts it when
 * banners exist, and onPause cancels it. Banner taps, package checks and the exam start dialog are
 * delegated to closure classes and to ExamAdapter, which are handed this activity.
 */
package com.velnonor.livemcq

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class MainActivity : AppCompatActivity() {

    /**
     * Not private, so the closure classes that receive this activity can read and change it.
     */
    var doubleBackToExitPressedOnce = false
    val sliderHandler = Handler(Looper.getMainLooper())
    private val sliderBanners = mutableListOf<Banner>()
    /**
     * lateinit because it needs the ViewPager2 found in onCreate; onResume and onPause use it, and
     * onCreate always runs before them.
     */
    private lateinit var sliderRunnable: MainActivityOnCreateSliderRunnableClosure
    private lateinit var drawerLayout: DrawerLayout
    private val db = FirebaseDatabase.getInstance()
    /**
     * Every persistent listener added through listen, kept so onDestroy can detach each one from
     * its own reference.
     */
    private val listeners = mutableListOf<Pair<DatabaseReference, ValueEventListener>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        drawerLayout = findViewById(R.id.drawer_layout)
        // Registered with this activity as lifecycle owner, so the callback is dropped when the
        // activity is destroyed.
        onBackPressedDispatcher.addCallback(this, MainActivityBackPressedClosure(drawerLayout, this))
        findViewById<View>(R.id.ivMenu).setOnClickListener { drawerLayout.openDrawer(GravityCompat.START) }

        // ব্যানার স্লাইডার: প্রতি ৪ সেকেন্ডে পরের ব্যানার
        val viewPagerSlider = findViewById<ViewPager2>(R.id.viewPagerSlider)
        val sliderAdapter = SliderAdapter(sliderBanners) { openBannerExam(it) }
        viewPagerSlider.adapter = sliderAdapter
        sliderRunnable = MainActivityOnCreateSliderRunnableClosure(sliderBanners, viewPagerSlider)
        // Any page change, by swipe or by the runnable, cancels the pending advance and schedules
        // a new one 4000 ms later, so a manual swipe restarts the timer.
        viewPagerSlider.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                sliderHandler.removeCallbacks(sliderRunnable)
                sliderHandler.postDelayed(sliderRunnable, 4000)
            }
        })
        // The banners node is watched continuously; its closure shares the sliderBanners list with
        // the adapter and the runnable.
        listen(db.getReference("banners"), MainActivitySliderBannersClosure(sliderBanners, viewPagerSlider, sliderAdapter, this, sliderRunnable))

        // ড্রয়ার হেডার, প্রোফাইল ছবি ও স্ট্রিক
        val sp = getSharedPreferences("AppPrefs", MODE_PRIVATE)
        val navView = findViewById<NavigationView>(R.id.nav_view)
        val header = navView.getHeaderView(0)
        // Shows the name and email cached in AppPrefs straight away, before live data arrives; a
        // missing name falls back to the guest string and a missing email to blank.
        header.findViewById<TextView>(R.id.nav_user_name).text = sp.getString("userName", getString(R.string.guest))
        header.findViewById<TextView>(R.id.nav_user_email).text = sp.getString("userEmail", "")
        val uid = FirebaseAuth.getInstance().currentUser?.uid
        // Live header data, profile photo and streak need a signed-in user; guests keep only the
        // cached header.
        if (uid != null) {
            val userRef = db.getReference("users").child(uid)
            listen(userRef, MainActivityUpdateNavHeaderClosure(header, sp))
            listen(userRef.child("profilePhotoUrl"), object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    val url = snapshot.getSafeString()
                    // The isDestroyed check matters because a snapshot can still arrive after the
                    // activity is gone, and Glide.with rejects a destroyed activity.
                    if (url.isNotEmpty() && !isDestroyed) {
                        Glide.with(this@MainActivity).asBitmap().load(url).circleCrop()
                            .into(MainActivityLoadUserProfilePhotoClosure(this@MainActivity))
                    }
                }
                override fun onCancelled(error: DatabaseError) {}
            })
            listen(userRef.child("currentStreak"), MainActivitySetupStreakListenerClosure(
                findViewById(R.id.streakContainer), findViewById(R.id.ivStreakIcon), findViewById(R.id.tvStreakCount), this))
        }

        // Returning true marks the drawer item as selected.
        navView.setNavigationItemSelectedListener { item ->
            drawerLayout.closeDrawer(GravityCompat.START)
            openMenuItem(item.itemId)
            true
        }
        // Only the home item returns true, so tapping any other bottom item opens its screen while
        // the selection stays on home.
        findViewById<BottomNavigationView>(R.id.bottom_navigation).setOnItemSelectedListener { item ->
            openMenuItem(item.itemId)
            item.itemId == R.id.nav_home
        }

        // হোমের এন্ট্রি: পরীক্ষা
        entry(R.id.llLiveBanner, FreeExamActivity::class.java, "CATEGORY_FILTER" to "Live Exams")
        entry(R.id.cardFreeExam, FreeExamActivity::class.java, "CATEGORY_FILTER" to "Free Exam")
        entry(R.id.cardBcsPrep, FreeExamActivity::class.java, "CATEGORY_FILTER" to "BCS Prep")
        entry(R.id.cardBcsModel, FreeExamActivity::class.java, "CATEGORY_FILTER" to "BCS Model Test")
        entry(R.id.cardGradePrep, FreeExamActivity::class.java, "CATEGORY_FILTER" to "11-20th Grade")
        entry(R.id.cardBank, FreeExamActivity::class.java, "CATEGORY_FILTER" to "Bank Jobs")
        entry(R.id.cardJobSolution, FreeExamActivity::class.java, "CATEGORY_FILTER" to "Job Solution")
        entry(R.id.cardTeacher, TeacherCategoryActivity::class.java)
        entry(R.id.cardSubjectWise, SubjectWiseActivity::class.java)
        entry(R.id.cardCurrentAffairs, CurrentAffairsActivity::class.java)
        // পড়াশোনা
        entry(R.id.cardStudySubject, StudySubjectGridActivity::class.java)
        entry(R.id.liveSubjectWise, SubjectWiseActivity::class.java, "IS_STUDY_SECTION" to true)
        entry(R.id.cardStudyNotes, StudyExamActivity::class.java, "IS_NOTE_SECTION" to true)
        entry(R.id.cardStudyPreviousBcs, PreviousBcsActivity::class.java)
        entry(R.id.cardStudyQuestionBank, QuestionBankActivity::class.java)
        // ব্যক্তিগত
        entry(R.id.cardNewBookmark, FavoriteActivity::class.java)
        entry(R.id.cardNewJobCircular, JobCircularActivity::class.java)
        entry(R.id.cardNewLeaderboard, LeaderboardActivity::class.java)
        entry(R.id.cardNewMyNotes, MyNotesActivity::class.java)
        entry(R.id.ivNotification, NotificationActivity::class.java)

        val etSearch = findViewById<EditText>(R.id.etSearch)
        // The search action is consumed even for a blank query, so an empty search simply does
        // nothing.
        etSearch.setOnEditorActionListener { _, actionId, _ ->
            val query = etSearch.text.toString().trim()
            if (actionId == EditorInfo.IME_ACTION_SEARCH && query.isNotEmpty()) {
                startActivity(Intent(this, QuestionSearchActivity::class.java).putExtra("SEARCH_QUERY", query))
            }
            actionId == EditorInfo.IME_ACTION_SEARCH
        }
    }

    /**
     * bundleOf keeps each value's type, so a String stays a String and true stays a Boolean in the
     * extras.
     */
    private fun entry(id: Int, cls: Class<*>, vararg extras: Pair<String, Any>) {
        findViewById<View>(id).setOnClickListener { startActivity(Intent(this, cls).putExtras(bundleOf(*extras))) }
    }

    /**
     * Ids not listed, including nav_home, start nothing.
     */
    private fun openMenuItem(itemId: Int) {
        when (itemId) {
            R.id.nav_profile -> startActivity(Intent(this, ProfileActivity::class.java))
            R.id.nav_routine -> startActivity(Intent(this, RoutineActivity::class.java).putExtra("CATEGORY_FILTER", "All"))
            R.id.nav_package -> startActivity(Intent(this, PackageActivity::class.java))
            R.id.nav_developer -> startActivity(Intent(this, DeveloperActivity::class.java))
        }
    }

    /**
     * Attaching and recording happen together so no listener stays attached after onDestroy.
     */
    private fun listen(ref: DatabaseReference, listener: ValueEventListener) {
        ref.addValueEventListener(listener)
        listeners.add(ref to listener)
    }

    private fun openBannerExam(banner: Banner) {
        // A banner with no exam id is display-only; tapping it does nothing.
        if (banner.examId.isEmpty()) return
        // nodeName selects the top-level node that holds the exam; a one-shot read fetches it and
        // the closure takes over from there.
        db.getReference(banner.nodeName).child(banner.examId)
            .addListenerForSingleValueEvent(MainActivityNavigateToExamClosure(banner.examId, banner.nodeName, this))
    }

    /**
     * Reads the all_features_free setting once; GlobalFreeModeListener gets that read, the current
     * uid (null for guests) and db, and reports a Boolean, where true runs onAllowed and false
     * shows ExamAdapter's package dialog.
     */
    fun checkPackageAndOpen(onAllowed: () -> Unit) {
        db.getReference("settings/app_access/all_features_free").addListenerForSingleValueEvent(
            GlobalFreeModeListener({ allowed -> if (allowed) onAllowed() else ExamAdapter(this, emptyList()).showPackageDialog() }, FirebaseAuth.getInstance().currentUser?.uid, db))
    }

    // ExamAdapter-এর একই স্টার্ট ডায়ালগ: চালিয়ে গেলে attemptsCount + 1, তারপর QuestionActivity
    fun showBannerExamStartDialog(exam: Exam, ref: DatabaseReference?, attempts: Int) {
        // Same throwaway adapter; the question count and time limit come from the exam itself.
        ExamAdapter(this, emptyList()).showStartDialog(exam, ref, attempts, exam.totalQuestions, exam.timeLimit)
    }

    fun startFireAnimation(iv: ImageView) {
        // Cancelling first stops a running pulse so repeated calls don't stack; each call scales
        // to 1.2 over 300 ms and back to 1 over another 300 ms.
        iv.animate().cancel()
        iv.animate().scaleX(1.2f).scaleY(1.2f).setDuration(300)
            .withEndAction { iv.animate().scaleX(1f).scaleY(1f).setDuration(300).start() }.start()
    }

    fun showStreakDialog(count: Int) {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_streak_info, null)
        // Copies whatever drawable the home streak icon shows right now, so the dialog matches its
        // current state.
        view.findViewById<ImageView>(R.id.ivDialogStreakIcon).setImageDrawable(findViewById<ImageView>(R.id.ivStreakIcon).drawable)
        view.findViewById<TextView>(R.id.tvDialogStreakCount).text = "$count দিনের স্ট্রিক"
        // A count of zero or less gets the start-a-streak message instead of the running count.
        view.findViewById<TextView>(R.id.tvDialogMotivationalMsg).text =
            if (count > 0) "টানা $count দিন পড়াশোনা করছেন! প্রতিদিন পড়ে স্ট্রিক ধরে রাখুন।" else "আজই পড়াশোনা শুরু করে স্ট্রিক গড়ে তুলুন!"
        val dialog = AlertDialog.Builder(this).setView(view).create()
        view.findViewById<View>(R.id.btnShareStreak).setOnClickListener {
            // Dismissed before the chooser opens so the dialog is not left showing on return.
            dialog.dismiss()
            val share = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "আমি LiveMCQ-তে টানা $count দিন পড়াশোনা করছি!")
            startActivity(Intent.createChooser(share, "শেয়ার করুন"))
        }
        dialog.show()
    }

    override fun onResume() {
        super.onResume()
        // Removing first avoids a second pending post when a page callback has already scheduled
        // one.
        sliderHandler.removeCallbacks(sliderRunnable)
        if (sliderBanners.isNotEmpty()) sliderHandler.postDelayed(sliderRunnable, 4000)
    }

    override fun onPause() {
        super.onPause()
        sliderHandler.removeCallbacks(sliderRunnable)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Single-value reads are not in this list; only listeners added through listen are
        // detached here.
        listeners.forEach { (ref, l) -> ref.removeEventListener(l) }
    }
}
