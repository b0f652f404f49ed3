/*
 * Shows the outcome of an exam, either for a just-finished attempt read from the launching intent
 * or for a past one loaded with a single Firebase read. In both cases updateUI fills the score
 * table and derives the skipped count, a cut mark of 40% of the question count, and pass or fail.
 * For a new attempt it also reads the user's stored entry under exam_results, keeps the
 * higher-scoring attempt and hands it to ResultLookupListener. A dialog filters the question
 * review list, a button opens the merit list, and back or toolbar navigation clears the task and
 * returns to MainActivity.
 */
package com.velnonor.livemcq

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class ResultActivity : AppCompatActivity() {

    private lateinit var tvExamName: TextView
    private lateinit var tvScore: TextView
    private lateinit var tvTotalQuestions: TextView
    private lateinit var tvCorrectAnswers: TextView
    private lateinit var tvWrongAnswers: TextView
    private lateinit var tvSkipped: TextView
    /**
     * Unlike the neighbouring views these are not private, so code outside the class can reach
     * them; this class only binds them in onCreate.
     */
    lateinit var tvTotalExaminee: TextView
    lateinit var tvPassed: TextView
    private lateinit var tvCutMark: TextView
    lateinit var tvMeritPosition: TextView
    private lateinit var tvPassStatus: TextView
    private lateinit var tvTotalScoreTableRow: TextView

    lateinit var rvQuestions: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_result)

        // enableEdgeToEdge lets content draw under the system bars, so the root view is padded by
        // the bar insets to keep it visible.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        findViewById<Toolbar>(R.id.toolbarResult).setNavigationOnClickListener {
            goToHome()
        }

        // Init Views
        tvExamName = findViewById(R.id.tvExamName)
        tvScore = findViewById(R.id.tvScore)
        tvTotalQuestions = findViewById(R.id.tvTotalQuestions)
        tvCorrectAnswers = findViewById(R.id.tvCorrectAnswers)
        tvWrongAnswers = findViewById(R.id.tvWrongAnswers)
        tvSkipped = findViewById(R.id.tvSkipped)
        tvTotalExaminee = findViewById(R.id.tvTotalExaminee)
        tvPassed = findViewById(R.id.tvPassed)
        tvCutMark = findViewById(R.id.tvCutMark)
        tvMeritPosition = findViewById(R.id.tvMeritPosition)
        // Looked up as nullable and set with ?. so a layout without this view just skips the
        // category text.
        val tvExamCategory = findViewById<TextView?>(R.id.tvExamCategory)
        tvPassStatus = findViewById(R.id.tvPassStatus)
        tvTotalScoreTableRow = findViewById(R.id.tvTotalScoreTableRow)

        rvQuestions = findViewById(R.id.rvQuestions)
        rvQuestions.layoutManager = LinearLayoutManager(this)

        val isHistory = intent.getBooleanExtra("IS_HISTORY", false)
        val examName = intent.getStringExtra("EXAM_NAME") ?: getString(R.string.default_exam_result)
        // A missing category falls back to the exam name, and a missing node name falls back to
        // "exams".
        val examCategory = intent.getStringExtra("EXAM_CATEGORY") ?: examName
        val nodeName = intent.getStringExtra("NODE_NAME") ?: "exams"
        val examId = intent.getStringExtra("EXAM_ID") ?: ""

        tvExamName.text = examName
        tvExamCategory?.text = examCategory

        // Stays 0 in history mode and is only used as the merit button's fallback count.
        var totalQuestions = 0

        if (isHistory) {
            loadHistoryData(examName, examId, nodeName)
        } else {
            totalQuestions = intent.getIntExtra("TOTAL_QUESTIONS", 0)
            val correctAnswers = intent.getIntExtra("CORRECT_ANSWERS", 0)
            val wrongAnswers = intent.getIntExtra("WRONG_ANSWERS", 0)
            val score = intent.getDoubleExtra("SCORE", 0.0)

            // The safe cast leaves the list without an adapter when the extra is missing or not an
            // ArrayList, and the filter dialog then changes nothing.
            val qList = intent.getSerializableExtra("QUESTION_LIST") as? ArrayList<*>
            if (qList != null) {
                rvQuestions.adapter = QuestionReviewAdapter(qList)
            }

            processNewResult(examId, examName, totalQuestions, correctAnswers, wrongAnswers, score, nodeName)
        }

        findViewById<Button>(R.id.btnViewMeritList).setOnClickListener {
            // Prefers the count currently shown, which can differ from the local value (still 0 in
            // history mode). It falls back to the local value when the text does not parse as an
            // integer.
            val tq = tvTotalQuestions.text.toString().toIntOrNull() ?: totalQuestions
            val intent = Intent(this, MeritListActivity::class.java).apply {
                putExtra("EXAM_NAME", examName)
                putExtra("TOTAL_QUESTIONS", tq)
                putExtra("NODE_NAME", nodeName)
            }
            startActivity(intent)
        }

        setupFilterLogic()
    }

    private fun setupFilterLogic() {
        val llFilter = findViewById<View>(R.id.llFilterQuestions)
        val tvFilter = findViewById<TextView>(R.id.tvFilterText)

        llFilter.setOnClickListener {
            val options = arrayOf(
                getString(R.string.option_all),
                getString(R.string.option_correct),
                getString(R.string.option_wrong),
                getString(R.string.option_unanswered)
            )
            // The index of each option must line up with the when branches below, so reordering
            // the option strings means reordering the filter keys.
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.filter_title))
                .setItems(options) { _, which ->
                    tvFilter.text = options[which]
                    val adapter = rvQuestions.adapter as? QuestionReviewAdapter
                    // The English keys are passed regardless of the localized labels shown.
                    when(which) {
                        0 -> adapter?.filter("All")
                        1 -> adapter?.filter("Correct")
                        2 -> adapter?.filter("Wrong")
                        3 -> adapter?.filter("Unanswered")
                    }
                }.show()
        }
    }

    /**
     * Worked example: 50 questions, 30 correct, 15 wrong gives 5 skipped and a cut mark of 20.00,
     * so a score of 22.5 passes. Skipped goes negative if correct plus wrong exceeds the total.
     */
    fun updateUI(score: Double, totalQuestions: Int, correctAnswers: Int, wrongAnswers: Int) {
        val skipped = totalQuestions - (correctAnswers + wrongAnswers)

        // String.format with no locale uses the device default, so the decimal separator can vary.
        tvScore.text = String.format("%.2f", score)
        tvTotalQuestions.text = totalQuestions.toString()
        tvCorrectAnswers.text = correctAnswers.toString()
        tvWrongAnswers.text = wrongAnswers.toString()
        tvSkipped.text = skipped.toString()

        val cutMark = totalQuestions * 0.4
        tvCutMark.text = String.format("%.2f", cutMark)
        tvTotalScoreTableRow.text = String.format("%.2f", score)

        // The boundary is inclusive, so a score exactly at the cut mark counts as passed.
        val isPassed = score >= cutMark

        if (isPassed) {
            tvPassStatus.text = getString(R.string.passed)
            tvPassStatus.setBackgroundResource(R.drawable.bg_rounded_status_pass)
        } else {
            tvPassStatus.text = getString(R.string.failed)
            tvPassStatus.setBackgroundResource(R.drawable.bg_rounded_status_fail)
        }
    }

    private fun loadHistoryData(examName: String, examId: String, nodeName: String) {
        // A signed-out user gives an empty uid, and the read of nodeName/examId/questions still
        // happens once.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: ""

        FirebaseDatabase.getInstance().getReference(nodeName).child(examId).child("questions")
            .addListenerForSingleValueEvent(HistoryDataListener(examName, this, uid))
    }

    private fun processNewResult(
        examId: String,
        examName: String,
        totalQuestions: Int,
        correctAnswers: Int,
        wrongAnswers: Int,
        score: Double,
        nodeName: String
    ) {
        // The screen is filled from the intent values before any network work, so it shows even
        // when nothing is saved.
        updateUI(score, totalQuestions, correctAnswers, wrongAnswers)

        // Repeats updateUI's formula, so both must be changed together or the saved pass state
        // could disagree with the shown one.
        val cutMark = totalQuestions * 0.4
        val isPassed = score >= cutMark
        // With no signed-in user the method stops here, and nothing is read or written.
        val user = FirebaseAuth.getInstance().currentUser ?: return
        val uid = user.uid ?: return

        val sharedPref = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)

        val resultsRef = FirebaseDatabase.getInstance().getReference("exam_results").child(examName)
        // The display name comes from local preferences and defaults to "Student".
        val meritModel = MeritModel(
            name = sharedPref.getString("userName", "Student") ?: "Student",
            correct = correctAnswers,
            wrong = wrongAnswers,
            score = score
        )

        // A single read of only this user's entry for the exam, keyed by uid.
        resultsRef.child(uid).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val existingResult = snapshot.getValue(MeritModel::class.java)
                // Keep the best attempt in the merit list
                val finalAttempt = if (existingResult == null || meritModel.score > existingResult.score) meritModel else existingResult
                // The comparison is strict, so an equal score keeps the stored attempt. Pass
                // state, correct and wrong counts come from the kept attempt, not necessarily the
                // current one. For example, with a stored 18 and a new 15, 18 is used.
                ResultLookupListener(cutMark, finalAttempt.correct, finalAttempt.score >= cutMark, nodeName, examId, examName, uid, totalQuestions, finalAttempt.wrong, sharedPref, resultsRef, finalAttempt, this@ResultActivity).onDataChange(snapshot)
            }
            // Read failures are ignored, so ResultLookupListener never runs and nothing further
            // happens.
            override fun onCancelled(error: DatabaseError) {}
        })
    }

    override fun onBackPressed() {
        // The default back handling runs first, then goToHome starts MainActivity in a fresh task.
        super.onBackPressed()
        goToHome()
    }

    private fun goToHome() {
        // CLEAR_TASK with NEW_TASK drops every activity in this task, so back from MainActivity
        // cannot return to this result.
        startActivity(Intent(this, MainActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK })
        finish()
    }
}
