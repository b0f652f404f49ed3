/*
 * Shows exams from the Firebase "exams" node, filtered by a category taken from the launching
 * intent, and links to the routine, result and merit screens. Four realtime listeners feed shared
 * fields. The user's package flag and a global free-mode flag each trigger a rebuild of the exam
 * list. The exam listener refills examList and notifies the adapter, while the study-progress
 * listener pushes per-exam counts into the same adapter. Because the exam filter reads
 * isPackageActive, isGlobalFreeMode, isArchiveMode and categoryFilter only when its callback runs,
 * any change to them must be followed by fetchExamsFromFirebase.
 */
package com.velnonor.livemcq

import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.card.MaterialCardView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.text.Normalizer

class FreeExamActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var viewNoData: View
    private lateinit var tvNoDataTitle: TextView
    private lateinit var examAdapter: ExamAdapter
    private lateinit var examList: ArrayList<Exam>
    private lateinit var databaseReference: DatabaseReference
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    /**
     * Compared, after trimming and NFC normalization, with each exam's category. The special value
     * "Live Exams" switches the filter to status-based selection across all categories. It is
     * replaced in onCreate by the intent extra when one is present.
     */
    private var categoryFilter: String = "ফ্রি পরীক্ষা"
    /**
     * Written only by the package listener and read only in Live Exams mode.
     */
    private var isPackageActive = false
    /**
     * Written only by the free-mode listener. Like isPackageActive, it matters only in Live Exams
     * mode.
     */
    private var isGlobalFreeMode = false
    /**
     * Toggled by the archive button. In normal categories it flips the filter from live or
     * upcoming exams to all other exams; Live Exams mode ignores it.
     */
    private var isArchiveMode = false

    /**
     * Each reference is kept with its listener so that refetches and onDestroy can detach exactly
     * the listener that was attached. packageRef and progressRef stay null when no user is signed
     * in.
     */
    private var packageRef: DatabaseReference? = null
    private var freeModeRef: DatabaseReference? = null
    private var packageListener: ValueEventListener? = null
    private var freeModeListener: ValueEventListener? = null
    private var examsListener: ValueEventListener? = null
    private var progressRef: DatabaseReference? = null
    private var progressListener: ValueEventListener? = null

    // নাম নরমালাইজ করার ফাংশন
    private fun cleanAndNormalize(str: String): String {
        // Trimming plus NFC makes " Free Exam " equal "Free Exam", and Bengali text stored in
        // composed or decomposed form compares equal.
        return Normalizer.normalize(str.trim(), Normalizer.Form.NFC)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_free_exam)

        // Pads the root only by the status bar and side insets. Bottom padding is forced to 0, so
        // the list can extend under the navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, 0)
            insets
        }

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        // ক্যাটাগরি ফিল্টার ইন্টেন্ট থেকে নেওয়া
        categoryFilter = intent.getStringExtra("CATEGORY_FILTER") ?: "ফ্রি পরীক্ষা"
        // Runs after setSupportActionBar, since supportActionBar is null before that and the title
        // would be dropped.
        updateToolbarTitle() // ডাইনামিক টাইটেল সেট করা

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        recyclerView = findViewById(R.id.recyclerViewExams)
        progressBar = findViewById(R.id.progressBar)
        viewNoData = findViewById(R.id.viewNoData)
        tvNoDataTitle = findViewById(R.id.tvNoDataTitle)

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.setHasFixedSize(true)
        examList = ArrayList()

        // examList is later cleared and refilled in place, never reassigned, before
        // notifyDataSetChanged is called.
        examAdapter = ExamAdapter(this, examList)
        recyclerView.adapter = examAdapter

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.primaryColor))
        swipeRefreshLayout.setOnRefreshListener { refreshData() }

        // The whole exams node is read on every change, and all filtering happens on the device.
        databaseReference = FirebaseDatabase.getInstance().getReference("exams")

        // লোড ডেটা
        loadPackageStatus()
        // The package and free-mode listeners each call fetchExamsFromFirebase from their first
        // callback, so at start the exam listener can be attached up to three times. Each call
        // removes the previous one, leaving one active listener.
        loadGlobalFreeMode()
        fetchExamsFromFirebase()
        fetchStudyProgress()

        // রুটিন বাটন
        findViewById<View>(R.id.btnRoutine).setOnClickListener {
            val intent = Intent(this, RoutineActivity::class.java)
            intent.putExtra("CATEGORY_FILTER", categoryFilter)
            startActivity(intent)
        }

        findViewById<View>(R.id.btnViewRoutine).setOnClickListener {
            val intent = Intent(this, RoutineActivity::class.java)
            intent.putExtra("CATEGORY_FILTER", categoryFilter)
            startActivity(intent)
        }

        // রেজাল্ট এবং মেধাতালিকা বাটন
        findViewById<View>(R.id.btnResult).setOnClickListener {
            showResultExams(viewMode = "result")
        }

        findViewById<View>(R.id.btnMerit).setOnClickListener {
            showResultExams(viewMode = "merit")
        }

        // আর্কাইভ বাটন
        findViewById<View>(R.id.btnArchive).setOnClickListener {
            // Flips the mode, then updates the button look and the title and refetches. The
            // refetch is needed because the filter is applied only inside the exam listener.
            isArchiveMode = !isArchiveMode
            updateArchiveButtonUI()
            updateToolbarTitle()
            fetchExamsFromFirebase()
        }
    }

    // ক্যাটাগরির নাম লোকালাইজ করার জন্য হেল্পার ফাংশন
    private fun getLocalizedCategoryName(category: String): String {
        // Maps known English category keys to localized strings. "Live Exams" uses a fixed Bengali
        // title, and any unknown key, including the Bengali default filter, is shown unchanged.
        return when (category) {
            "11-20th Grade" -> getString(R.string.cat_grade_prep)
            "BCS Model Test" -> getString(R.string.cat_bcs_model)
            "Teacher Jobs" -> getString(R.string.cat_teacher_jobs)
            "Bank Jobs" -> getString(R.string.cat_bank_jobs)
            "BCS Prep" -> getString(R.string.cat_bcs_prep)
            "Job Solution" -> getString(R.string.cat_job_solution)
            "Free Exam" -> getString(R.string.cat_free_exam)
            "Current Affairs" -> getString(R.string.cat_current_affairs)
            "Job Circular" -> getString(R.string.cat_job_circular)
            "Live Exams" -> "আজকের Live পরীক্ষা"
            else -> category
        }
    }

    private fun updateToolbarTitle() {
        val localizedName = getLocalizedCategoryName(categoryFilter)
        // For example, archive mode with filter "Bank Jobs" shows "আর্কাইভ: " followed by the
        // cat_bank_jobs string.
        val title = if (isArchiveMode) "আর্কাইভ: $localizedName" else localizedName
        supportActionBar?.title = title
    }

    private fun updateArchiveButtonUI() {
        val archiveView = findViewById<View>(R.id.btnArchive)
        // Expects btnArchive to be a ViewGroup whose first child is a MaterialCardView. The as?
        // casts turn every styling call below into a no-op if the layout differs.
        val btnArchive = (archiveView as? ViewGroup)?.getChildAt(0) as? MaterialCardView

        // A pink stroke of width 4 and a pink fill mark archive mode; a grey stroke of width 2 on
        // white restores the normal look.
        if (isArchiveMode) {
            btnArchive?.setStrokeColor(ColorStateList.valueOf(Color.parseColor("#E91E63")))
            btnArchive?.strokeWidth = 4
            btnArchive?.setCardBackgroundColor(Color.parseColor("#FCE4EC"))
        } else {
            btnArchive?.setStrokeColor(ColorStateList.valueOf(Color.parseColor("#EDEDED")))
            btnArchive?.strokeWidth = 2
            btnArchive?.setCardBackgroundColor(Color.WHITE)
        }
    }

    private fun fetchStudyProgress() {
        val auth = FirebaseAuth.getInstance()
        // With no signed-in user, no listener is attached and the adapter never receives progress
        // data.
        val uid = auth.currentUser?.uid ?: return
        val db = FirebaseDatabase.getInstance().getReference("users").child(uid).child("study_progress")

        // Detaches the listener from an earlier call, such as a swipe refresh, before attaching a
        // new one, so only one stays active.
        progressListener?.let { progressRef?.removeEventListener(it) }
        progressRef = db
        progressListener = db.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Rebuilt from scratch on each change, keyed by exam id. For example, child "abc"
                // with completedCount 5 and totalQuestions 20 yields "abc" to {completedCount=5,
                // totalQuestions=20}. A missing node sends an empty map.
                val progressMap = mutableMapOf<String, Map<String, Int>>()
                if (snapshot.exists()) {
                    for (examSnap in snapshot.children) {
                        val examId = examSnap.key ?: continue
                        val data = mutableMapOf<String, Int>()
                        data["completedCount"] = examSnap.child("completedCount").getSafeInt()
                        data["totalQuestions"] = examSnap.child("totalQuestions").getSafeInt()
                        progressMap[examId] = data
                    }
                }
                examAdapter.updateProgressData(progressMap)
            }
            // Errors are ignored, so the adapter keeps the last progress map it received.
            override fun onCancelled(error: DatabaseError) {}
        })
    }

    private fun showResultExams(viewMode: String = "result") {
        // Reads the extra from the launching intent with the same default that onCreate uses for
        // categoryFilter, so both give the same value.
        val category = intent.getStringExtra("CATEGORY_FILTER") ?: "ফ্রি পরীক্ষা"
        val intent = Intent(this, ResultHistoryActivity::class.java)
        intent.putExtra("VIEW_MODE", viewMode)
        // "Live Exams" is sent as a null extra; every other category is passed through unchanged.
        intent.putExtra("CATEGORY_FILTER", category.takeIf { it != "Live Exams" })
        startActivity(intent)
    }

    private fun showExamSelectionDialog(type: String) {
        if (examList.isEmpty()) {
            Toast.makeText(this, getString(R.string.no_exams), Toast.LENGTH_SHORT).show()
            return
        }
        val examNames = examList.map { it.name }.toTypedArray()
        val title = if (type == "merit") getString(R.string.select_exam_merit) else getString(R.string.select_exam_result)

        AlertDialog.Builder(this)
            .setTitle(title)
            .setItems(examNames) { _, which ->
                val selectedExam = examList[which]
                val intent = Intent(this, MeritListActivity::class.java)
                intent.putExtra("EXAM_NAME", selectedExam.name)
                intent.putExtra("TOTAL_QUESTIONS", selectedExam.totalQuestions)
                startActivity(intent)
            }
            .show()
    }

    private fun fetchExamsFromFirebase() {
        // The spinner shows and the empty view hides until the first callback arrives.
        progressBar.visibility = View.VISIBLE
        viewNoData.visibility = View.GONE

        // লিসেনার সেফটি চেক
        examsListener?.let { databaseReference.removeEventListener(it) }

        examsListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Cleared on every callback, so repeated deliveries do not duplicate entries.
                examList.clear()
                // Captured once per callback, so the whole loop uses one consistent filter.
                val targetCategory = categoryFilter

                if (snapshot.exists()) {
                    for (examSnapshot in snapshot.children) {
                        // The try sits inside the loop: one malformed exam record is logged and
                        // skipped while the rest still load.
                        try {
                            val id = examSnapshot.key ?: ""
                            val name = examSnapshot.child("name").getSafeString()
                            val category = examSnapshot.child("category").getSafeString()
                            val date = examSnapshot.child("date").getSafeString()
                            val status = examSnapshot.child("status").getSafeString()
                            val participants = examSnapshot.child("participants").getSafeInt()
                            val maxAttempts = examSnapshot.child("maxAttempts").getSafeInt()
                            val timeLimitMinutes = examSnapshot.child("timeLimit").getSafeInt(30)

                            // A present "questions" child wins. For example, 25 question entries
                            // override a stored totalQuestions of 30.
                            val totalQuestions = if (examSnapshot.hasChild("questions")) {
                                examSnapshot.child("questions").childrenCount.toInt()
                            } else {
                                examSnapshot.child("totalQuestions").getSafeInt()
                            }

                            // Status is matched case-insensitively: "active" or "live" counts as
                            // live, and "upcoming" or "scheduled" counts as upcoming. Any other
                            // status, including an empty one, is neither, so in normal categories
                            // that exam appears only in archive mode.
                            val isLive = status.equals("active", ignoreCase = true) || status.equals("live", ignoreCase = true)
                            val isUpcoming = status.equals("upcoming", ignoreCase = true) || status.equals("scheduled", ignoreCase = true)
                            val negativeMark = examSnapshot.child("negativeMark").getSafeDouble()
                            val syllabus = examSnapshot.child("syllabus").getSafeString()

                            // --- লাইভ পরীক্ষার জন্য স্পেশাল ফিল্টারিং ---
                            if (targetCategory == "Live Exams") {
                                // In Live Exams mode, live or upcoming exams from any category are
                                // shown to users with a package or when global free mode is on;
                                // otherwise only the "Free Exam" category is shown. For example, a
                                // live "Bank Jobs" exam is hidden for a user without a package
                                // while free mode is off.
                                val isAllowedByPackage = isPackageActive || isGlobalFreeMode
                                val isFreeCategory = category.equals("Free Exam", ignoreCase = true)

                                // লাইভ পরীক্ষা দেখানোর শর্ত
                                if (isLive || isUpcoming) {
                                    if (isAllowedByPackage || isFreeCategory) {
                                        // Inserting at index 0 makes the final list the reverse of
                                        // the order in which the snapshot yields its children.
                                        examList.add(0, Exam(id, name, category, date, status, participants, totalQuestions, timeLimitMinutes, maxAttempts, negativeMark = negativeMark, syllabus = syllabus))
                                    }
                                }
                            } else {
                                // অন্য ক্যাটাগরির জন্য নরমাল ফিল্টার
                                var shouldAdd = false

                                // The category must match after normalization. Archive mode then
                                // keeps only exams that are neither live nor upcoming, and normal
                                // mode keeps only live or upcoming ones. For example, a "BCS Prep"
                                // exam with status "ended" appears only in the archive.
                                if (cleanAndNormalize(category) == cleanAndNormalize(targetCategory)) {
                                    if (isArchiveMode) {
                                        if (!isLive && !isUpcoming) shouldAdd = true
                                    } else {
                                        if (isLive || isUpcoming) shouldAdd = true
                                    }
                                }

                                if (shouldAdd) {
                                    examList.add(0, Exam(id, name, category, date, status, participants, totalQuestions, timeLimitMinutes, maxAttempts, negativeMark = negativeMark, syllabus = syllabus))
                                }
                            }

                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    // The adapter is notified once, after every child has been processed, and the
                    // empty view then follows the final list size.
                    examAdapter.notifyDataSetChanged()
                    if (examList.isEmpty()) viewNoData.visibility = View.VISIBLE else viewNoData.visibility = View.GONE
                } else {
                    // A missing exams node shows the empty view.
                    viewNoData.visibility = View.VISIBLE
                }
                progressBar.visibility = View.GONE
            }

            // Reuses the empty view to show the load-failed text with the DatabaseError message,
            // and also shows a toast.
            override fun onCancelled(error: DatabaseError) {
                progressBar.visibility = View.GONE
                viewNoData.visibility = View.VISIBLE
                tvNoDataTitle.text = getString(R.string.load_failed) + ": ${error.message}"
                Toast.makeText(this@FreeExamActivity, getString(R.string.error_loading), Toast.LENGTH_SHORT).show()
            }
        }

        // addValueEventListener delivers the current data at once and again on every change, so
        // the list stays live until the listener is removed.
        databaseReference.addValueEventListener(examsListener!!)
    }

    private fun loadPackageStatus() {
        val auth = FirebaseAuth.getInstance()
        val uid = auth.currentUser?.uid ?: return
        // Listens on the whole user node but reads only packageActive, so any change under that
        // user re-runs the exam fetch.
        packageRef = FirebaseDatabase.getInstance().getReference("users").child(uid)
        packageListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // The refetch is needed because the exam filter reads isPackageActive only when
                // its own callback runs.
                isPackageActive = snapshot.child("packageActive").getSafeBoolean()
                fetchExamsFromFirebase()
            }
            override fun onCancelled(error: DatabaseError) {}
        }
        packageRef?.addValueEventListener(packageListener!!)
    }

    private fun loadGlobalFreeMode() {
        // Watches a single boolean path; each change updates isGlobalFreeMode and refilters the
        // list.
        freeModeRef = FirebaseDatabase.getInstance().getReference("settings/app_access/all_features_free")
        freeModeListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                isGlobalFreeMode = snapshot.getSafeBoolean()
                fetchExamsFromFirebase()
            }
            override fun onCancelled(error: DatabaseError) {}
        }
        freeModeRef?.addValueEventListener(freeModeListener!!)
    }

    private fun refreshData() {
        fetchExamsFromFirebase()
        fetchStudyProgress()
        // Hides the refresh spinner after a fixed 1000 ms, whether or not the reattached listeners
        // have delivered data yet.
        Handler(Looper.getMainLooper()).postDelayed({ swipeRefreshLayout.isRefreshing = false }, 1000)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches all four listeners so their callbacks stop touching this activity's views. A
        // null reference, as when no user is signed in, skips its removal.
        packageListener?.let { packageRef?.removeEventListener(it) }
        freeModeListener?.let { freeModeRef?.removeEventListener(it) }
        examsListener?.let { databaseReference.removeEventListener(it) }
        progressListener?.let { progressRef?.removeEventListener(it) }
    }
}
