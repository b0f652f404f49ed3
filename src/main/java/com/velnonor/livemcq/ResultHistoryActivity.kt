/*
 * Shows the exams the signed-in user has taken part in, optionally limited to one category, with
 * the user's study progress laid over the list. onCreate sets up the toolbar, the list and
 * pull-to-refresh. It then starts a live listener on the user's study progress and a one-shot
 * chain of reads: exams, then study_exams, then the user's participatedExams ids. That last step
 * filters the merged catalogue into joinedExamList, the list handed to the adapter. The progress
 * listener and its reference are kept in fields so a refresh can swap them and onDestroy can
 * remove them.
 */
package com.velnonor.livemcq

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class ResultHistoryActivity : AppCompatActivity() {

    private lateinit var progressBar: ProgressBar
    private lateinit var llEmptyState: LinearLayout
    private lateinit var rvHistory: RecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Kept together with progressListener so the listener is removed from the same reference it
     * was registered on.
     */
    private var progressRef: DatabaseReference? = null
    private var progressListener: ValueEventListener? = null

    /**
     * Every exam loaded from both database nodes that passes the category filter, before the
     * participation filter is applied.
     */
    private val examList = ArrayList<Exam>()
    /**
     * Backing list given to the adapter, refilled in place by the participation check on each
     * fetch.
     */
    private val joinedExamList = ArrayList<Exam>()
    private lateinit var adapter: ExamAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_result_history)

        // Under edge-to-edge the app bar would sit beneath the status bar, so it is padded by the
        // system bar top inset; the insets are returned unconsumed so other views still receive
        // them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.appBarLayout)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(0, systemBars.top, 0, 0)
            insets
        }

        val toolbar: Toolbar = findViewById(R.id.toolbarResultHistory)
        toolbar.title = getString(R.string.participated_exams)
        toolbar.setNavigationOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        progressBar = findViewById(R.id.progressBar)
        llEmptyState = findViewById(R.id.llEmptyState)
        rvHistory = findViewById(R.id.rvHistory)

        // Falls back to "result" when the caller passes no mode; the value is only forwarded to
        // the adapter.
        val viewMode = intent.getStringExtra("VIEW_MODE") ?: "result"

        rvHistory.layoutManager = LinearLayoutManager(this)
        adapter = ExamAdapter(this, joinedExamList, true, viewMode)
        rvHistory.adapter = adapter

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.primaryColor))
        swipeRefreshLayout.setOnRefreshListener { refreshData() }

        // With no signed-in user nothing is fetched and the empty state is shown straight away.
        val currentUser = FirebaseAuth.getInstance().currentUser
        if (currentUser == null) {
            progressBar.visibility = View.GONE
            llEmptyState.visibility = View.VISIBLE
        } else {
            fetchStudyProgress()
            fetchData()
        }
    }

    private fun fetchData() {
        // A null filter keeps every exam; otherwise the match ignores case, so "Math" keeps an
        // exam stored with category "math".
        val category = intent.getStringExtra("CATEGORY_FILTER")
        val examsRef = FirebaseDatabase.getInstance().getReference("exams")
        val studyExamsRef = FirebaseDatabase.getInstance().getReference("study_exams")

        // Keeps only the loaded exams the user has participated in
        val proceedWithParticipatedCheck = {
            val uid = FirebaseAuth.getInstance().currentUser?.uid
            if (uid != null) {
                // Only the child keys under participatedExams are used as exam ids; their values
                // are ignored.
                val userParticipatedRef = FirebaseDatabase.getInstance().getReference("users").child(uid).child("participatedExams")
                userParticipatedRef.addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(snap: DataSnapshot) {
                        joinedExamList.clear()
                        val participatedIds = mutableSetOf<String>()
                        if (snap.exists()) {
                            for (examIdSnap in snap.children) {
                                examIdSnap.key?.let { participatedIds.add(it) }
                            }
                        }
                        
                        // Filtering walks examList, so the shown order is exams first, then
                        // study_exams, each in database key order.
                        for (e in examList) {
                            if (participatedIds.contains(e.id)) {
                                joinedExamList.add(e)
                            }
                        }

                        progressBar.visibility = View.GONE
                        if (joinedExamList.isNotEmpty()) {
                            adapter.notifyDataSetChanged()
                            rvHistory.visibility = View.VISIBLE
                            llEmptyState.visibility = View.GONE
                        } else {
                            rvHistory.visibility = View.GONE
                            llEmptyState.visibility = View.VISIBLE
                        }
                    }
                    // A failed participation read leaves the list hidden and shows the empty
                    // state.
                    override fun onCancelled(error: DatabaseError) {
                        progressBar.visibility = View.GONE
                        llEmptyState.visibility = View.VISIBLE
                    }
                })
            } else {
                progressBar.visibility = View.GONE
                llEmptyState.visibility = View.VISIBLE
            }
        }

        // The reads are chained: study_exams is read only after exams has finished, so examList is
        // cleared once and then appended to by both, and the participation check runs last on the
        // merged result.
        examsRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                examList.clear()
                if (snapshot.exists()) {
                    for (child in snapshot.children) {
                        try {
                            // A null key becomes an empty id, which would only survive the filter
                            // if an empty key were among the participated ids.
                            val id = child.key ?: ""
                            val name = child.child("name").getSafeString()
                            val cat = child.child("category").getSafeString()
                            val date = child.child("date").getSafeString()
                            val status = child.child("status").getSafeString()
                            val participants = child.child("participants").getSafeInt()
                            // A missing or unreadable timeLimit defaults to 30.
                            val timeLimit = child.child("timeLimit").getSafeInt(30)
                            val maxAttempts = child.child("maxAttempts").getSafeInt()
                            val negMark = child.child("negativeMark").getSafeDouble()
                            val syllabus = child.child("syllabus").getSafeString()
                            // A questions node wins over the stored count, so an exam with 25
                            // children under questions gets 25 even if totalQuestions says 40.
                            val qCount = if (child.hasChild("questions")) child.child("questions").childrenCount.toInt() else child.child("totalQuestions").getSafeInt()

                            if (category == null || cat.equals(category, ignoreCase = true)) {
                                // Only summary fields are filled; the empty strings and lists
                                // stand in for content the history screen does not load, and
                                // "exams" records the source node.
                                examList.add(Exam(id, name, cat, date, status, participants, qCount, timeLimit, maxAttempts, "", emptyList(), emptyList(), "", emptyList(), negMark, "exams", syllabus = syllabus))
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                // Appends to examList without clearing it, keeping the exams already loaded above.
                studyExamsRef.addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(studySnap: DataSnapshot) {
                        if (studySnap.exists()) {
                            for (child in studySnap.children) {
                                try {
                                    val id = child.key ?: ""
                                    val name = child.child("name").getSafeString()
                                    val cat = child.child("category").getSafeString()
                                    val date = child.child("date").getSafeString()
                                    val status = child.child("status").getSafeString()
                                    val participants = child.child("participants").getSafeInt()
                                    val timeLimit = child.child("timeLimit").getSafeInt(30)
                                    val maxAttempts = child.child("maxAttempts").getSafeInt()
                                    val negMark = child.child("negativeMark").getSafeDouble()
                                    val syllabus = child.child("syllabus").getSafeString()
                                    val qCount = if (child.hasChild("questions")) child.child("questions").childrenCount.toInt() else child.child("totalQuestions").getSafeInt()

                                    if (category == null || cat.equals(category, ignoreCase = true)) {
                                        // Tagged "study_exams" so later screens can tell which
                                        // node the exam came from.
                                        examList.add(Exam(id, name, cat, date, status, participants, qCount, timeLimit, maxAttempts, "", emptyList(), emptyList(), "", emptyList(), negMark, "study_exams", syllabus = syllabus))
                                    }
                                } catch (e: Exception) { e.printStackTrace() }
                            }
                        }
                        proceedWithParticipatedCheck()
                    }
                    override fun onCancelled(error: DatabaseError) { proceedWithParticipatedCheck() }
                })
            }
            // If the exams read fails, study_exams is skipped and the participation check runs on
            // an empty examList.
            override fun onCancelled(error: DatabaseError) { proceedWithParticipatedCheck() }
        })
    }

    private fun fetchStudyProgress() {
        // With no signed-in user, no progress listener is registered.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        val progressRef = FirebaseDatabase.getInstance().getReference("users").child(uid).child("study_progress")
        // Removes the previous listener before registering a new one, so repeated refreshes do not
        // stack live listeners on the same node.
        progressListener?.let { this.progressRef?.removeEventListener(it) }
        this.progressRef = progressRef
        // Unlike the single-value reads, this listener stays active and fires again on every
        // change under study_progress.
        progressListener = progressRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Maps each exam id to its completedCount and totalQuestions; a missing field
                // becomes whatever getSafeInt returns by default.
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
                // Passes the whole map every time, including an empty one when the node does not
                // exist.
                adapter.updateProgressData(progressMap)
            }
            // Errors are ignored, so the adapter keeps whatever progress it last received.
            override fun onCancelled(error: DatabaseError) {}
        })
    }

    private fun refreshData() {
        fetchStudyProgress()
        fetchData()
        // The spinner is cleared after a fixed 1000 ms, not when the fetches finish, so it can
        // stop before the list is updated.
        Handler(Looper.getMainLooper()).postDelayed({ swipeRefreshLayout.isRefreshing = false }, 1000)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only the live progress listener needs removing; the single-value reads end after their
        // first callback.
        progressListener?.let { progressRef?.removeEventListener(it) }
    }
}
