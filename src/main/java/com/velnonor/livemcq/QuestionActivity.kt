/*
 * Runs a multiple-choice exam or study session for one exam record read from Firebase Realtime
 * Database. onCreate takes the exam id, time limit and node name from the launching intent. It
 * wires a QuestionAdapter whose callbacks record answers and refresh the progress counter, then
 * starts three one-shot reads: the exam's negative mark, its questions and the signed-in user's
 * favorite question keys. Parsed questions fill questionList, which the adapter shows and
 * submitExam scores; in exam mode a countdown starts as well. The node name "study_exams" switches
 * to study mode, which hides the timer and submit button and saves progress under the user's
 * record.
 */
package com.velnonor.livemcq

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class QuestionActivity : AppCompatActivity() {

    private lateinit var rvQuestions: RecyclerView
    private lateinit var questionAdapter: QuestionAdapter
    /**
     * The one list that all code here reads and changes: loadQuestionsFromFirebase refills it, the
     * answer callback writes selectedAnswer into it by adapter position, and submitExam scores it,
     * so adapter positions must match this list's order.
     */
    private val questionList = ArrayList<Question>()

    /**
     * Internal rather than private, so code elsewhere in the same module can reach it.
     */
    internal lateinit var tvTimer: TextView
    private lateinit var btnBackHeader: LinearLayout
    private lateinit var btnSubmitHeader: Button
    private lateinit var tvQuestionCount: TextView
    private var countDownTimer: CountDownTimer? = null

    /**
     * Defaults: 30 minutes when the intent has no EXAM_TIME, and no penalty until loadExamDetails
     * reads negativeMark; a submit before that read arrives scores with 0.0.
     */
    private var examTimeMins = 30
    private var examNegativeMark = 0.0
    private var answeredCount = 0

    /**
     * Keys of questions the user marked as favorites; this same set instance is given to the
     * adapter, and loadFavorites clears and refills it in place.
     */
    private val favoritesSet = HashSet<String>()
    /**
     * Each reference and listener pair is kept so onDestroy can detach the listener from the node
     * it was added to.
     */
    private var favoritesRef: DatabaseReference? = null
    private var favoritesListener: ValueEventListener? = null

    private var examDetailsRef: DatabaseReference? = null
    private var examDetailsListener: ValueEventListener? = null

    private var questionsRef: DatabaseReference? = null
    private var questionsListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_question)

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // The bottom inset is left at 0, so only the top and side system bars pad the root
            // view.
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, 0)
            insets
        }

        // An empty exam id makes the screen close further down without any database reads.
        val examId = intent.getStringExtra("EXAM_ID") ?: ""
        examTimeMins = intent.getIntExtra("EXAM_TIME", 30)
        val nodeName = intent.getStringExtra("NODE_NAME") ?: "exams"

        tvQuestionCount = findViewById(R.id.tvQuestionCount)
        tvTimer = findViewById(R.id.tvTimer)
        btnBackHeader = findViewById(R.id.btnBackHeader)
        btnSubmitHeader = findViewById(R.id.btnSubmitHeader)
        rvQuestions = findViewById(R.id.rvQuestions)

        // Study mode has no countdown and no scoring, so its timer and submit button are hidden.
        if (nodeName == "study_exams") {
            tvTimer.visibility = View.GONE
            btnSubmitHeader.visibility = View.GONE
        }

        // loadFavorites runs before questionAdapter is assigned, and its callback reads the
        // adapter, so it relies on the result arriving after onCreate has returned.
        loadFavorites()

        rvQuestions.layoutManager = LinearLayoutManager(this)
        
        // Both callbacks refresh the counter and, in study mode, save progress; only answer
        // selection also moves the list forward.
        questionAdapter = QuestionAdapter(
            context = this,
            isStudyMode = nodeName == "study_exams",
            onAnswerSelected = { position, selectedAnswer ->
                questionList[position].selectedAnswer = selectedAnswer
                questionAdapter.submitQuestionList(questionList)
                updateProgress()
                if (nodeName == "study_exams") saveStudyProgress(examId)
                if (position < questionList.size - 1) {
                    // The 300 ms delay lets the list redraw the chosen answer before moving on;
                    // answering position 4 of 10 scrolls to 5, while answering the last item,
                    // position 9, does not scroll.
                    rvQuestions.postDelayed({
                        rvQuestions.smoothScrollToPosition(position + 1)
                    }, 300)
                }
            },
            onStudyReveal = { _ ->
                updateProgress()
                if (nodeName == "study_exams") saveStudyProgress(examId)
            },
            favoritesSet = favoritesSet
        )
        rvQuestions.adapter = questionAdapter

        btnBackHeader.setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        btnSubmitHeader.setOnClickListener { submitExam(nodeName, examId) }

        if (examId.isNotEmpty()) {
            loadExamDetails(examId, nodeName)
            loadQuestionsFromFirebase(examId, nodeName)
        } else {
            Toast.makeText(this, getString(R.string.error_no_questions), Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    /**
     * Reads the exam node once and keeps only negativeMark; a missing node or a cancelled read
     * leaves the penalty unchanged.
     */
    private fun loadExamDetails(examId: String, nodeName: String) {
        val dbRef = FirebaseDatabase.getInstance().getReference(nodeName).child(examId)
        examDetailsRef = dbRef
        examDetailsListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.exists()) {
                    examNegativeMark = snapshot.child("negativeMark").getSafeDouble()
                }
            }
            override fun onCancelled(error: DatabaseError) {}
        }
        examDetailsRef?.addListenerForSingleValueEvent(examDetailsListener!!)
    }

    private fun loadQuestionsFromFirebase(examId: String, nodeName: String) {
        val dbRef = FirebaseDatabase.getInstance().getReference(nodeName).child(examId).child("questions")
        questionsRef = dbRef
        questionsListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Cleared before parsing, so a repeated delivery replaces the list instead of
                // appending to it.
                questionList.clear()
                if (snapshot.exists()) {
                    for (qSnap in snapshot.children) {
                        // Each child is parsed in its own try block, so one malformed question is
                        // skipped and logged while the rest still load.
                        try {
                            val id = qSnap.key ?: ""
                            val questionText = qSnap.child("question").getSafeString()
                            var optA = qSnap.child("optionA").getSafeString()
                            var optB = qSnap.child("optionB").getSafeString()
                            var optC = qSnap.child("optionC").getSafeString()
                            var optD = qSnap.child("optionD").getSafeString()

                            // An "options" child with at least four entries overrides the optionA
                            // to optionD fields with its entries "0" to "3"; with fewer than four,
                            // the named fields are kept.
                            if (qSnap.hasChild("options")) {
                                val optsSnap = qSnap.child("options")
                                if (optsSnap.childrenCount >= 4) {
                                    optA = optsSnap.child("0").getSafeString()
                                    optB = optsSnap.child("1").getSafeString()
                                    optC = optsSnap.child("2").getSafeString()
                                    optD = optsSnap.child("3").getSafeString()
                                }
                            }

                            var correctAnswer = qSnap.child("correctAnswer").getSafeString()
                            // Fallback used only when correctAnswer is empty: a numeric "correct"
                            // index maps 1, 2 and 3 to B, C and D, and any other value, 0
                            // included, to A; for example, correct = 2 gives "C".
                            if (correctAnswer.isEmpty() && qSnap.hasChild("correct")) {
                                val correctIdx = qSnap.child("correct").getSafeInt()
                                correctAnswer = when(correctIdx) {
                                    1 -> "B"
                                    2 -> "C"
                                    3 -> "D"
                                    else -> "A"
                                }
                            }
                            val explanation = qSnap.child("explanation").getSafeString()

                            questionList.add(
                                Question(
                                    id = id,
                                    question = questionText,
                                    optionA = optA,
                                    optionB = optB,
                                    optionC = optC,
                                    optionD = optD,
                                    correctAnswer = correctAnswer,
                                    selectedAnswer = "",
                                    explanation = explanation
                                )
                            )
                        } catch (e: Exception) { e.printStackTrace() }
                    }
                    // The timer starts only once at least one question has parsed, and never in
                    // study mode; an empty result or a missing node only shows a toast and leaves
                    // the screen open.
                    if (questionList.isNotEmpty()) {
                        questionAdapter.submitQuestionList(questionList)
                        updateProgress()
                        if (nodeName != "study_exams") {
                            startTimer(nodeName, examId)
                        }
                    } else {
                        Toast.makeText(this@QuestionActivity, getString(R.string.no_questions_added), Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(this@QuestionActivity, getString(R.string.no_questions_added), Toast.LENGTH_SHORT).show()
                }
            }
            override fun onCancelled(error: DatabaseError) {
                Toast.makeText(this@QuestionActivity, getString(R.string.question_load_error), Toast.LENGTH_SHORT).show()
            }
        }
        questionsRef?.addListenerForSingleValueEvent(questionsListener!!)
    }

    /**
     * Stores the completed and total counts under users/<uid>/study_progress/<examId>, replacing
     * the previous value; nothing is written when no user is signed in or there are no questions.
     */
    private fun saveStudyProgress(examId: String) {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        val total = questionList.size
        if (total == 0) return
        
        // Count how many questions were answered
        val answered = questionList.count { it.selectedAnswer.isNotEmpty() }
        // Answered and revealed questions are added together, and the sum is capped at total
        // below; 10 questions with 6 answered and 5 revealed give 11, which is stored as 10.
        val completed = answered + questionAdapter.revealedAnswers.size
        
        val finalCount = if (completed > total) total else completed
        
        val progressRef = FirebaseDatabase.getInstance().getReference("users").child(uid)
            .child("study_progress").child(examId)
        
        val progressData = mapOf(
            "completedCount" to finalCount, 
            "totalQuestions" to total
        )

        progressRef.setValue(progressData)
    }

    /**
     * Reads the keys under the user's favorites/questions node once; with no signed-in user
     * nothing is read and the set stays empty.
     */
    private fun loadFavorites() {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        val favRef = FirebaseDatabase.getInstance().getReference("users").child(uid).child("favorites").child("questions")
        this.favoritesRef = favRef
        favoritesListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                favoritesSet.clear()
                for (snap in snapshot.children) {
                    // A null key is added as an empty string.
                    val key = snap.key ?: ""
                    favoritesSet.add(key)
                }
                questionAdapter.submitQuestionList(questionList)
            }
            override fun onCancelled(error: DatabaseError) {}
        }
        favoritesRef?.addListenerForSingleValueEvent(favoritesListener!!)
    }

    /**
     * Uses the same answered-plus-revealed count as saveStudyProgress, capped at the list size and
     * shown as "answered/total", such as "7/20"; revealed answers count as zero until the adapter
     * is assigned.
     */
    private fun updateProgress() {
        val answered = questionList.count { it.selectedAnswer.isNotEmpty() }
        val revealed = if (::questionAdapter.isInitialized) questionAdapter.revealedAnswers.size else 0
        answeredCount = minOf(answered + revealed, questionList.size)
        tvQuestionCount.text = "$answeredCount/${questionList.size}"
    }

    private fun startTimer(nodeName: String, examId: String) {
        // For example, 30 minutes gives 30 * 60 * 1000 = 1,800,000 ms.
        val totalTimeMillis = examTimeMins * 60 * 1000L
        // Passes the duration, this activity and the exam identifiers to
        // QuestionActivityStartTimerClosure, and keeps the started timer so onDestroy and
        // submitExam can cancel it.
        countDownTimer = QuestionActivityStartTimerClosure(totalTimeMillis, this, nodeName, examId).start()
    }

    /**
     * Stops the countdown and detaches each listener that was set up; a null pair, such as
     * favorites when no user was signed in, is skipped.
     */
    override fun onDestroy() {
        super.onDestroy()
        countDownTimer?.cancel()
        examDetailsListener?.let { examDetailsRef?.removeEventListener(it) }
        questionsListener?.let { questionsRef?.removeEventListener(it) }
        favoritesListener?.let { favoritesRef?.removeEventListener(it) }
    }

    internal fun submitExam(nodeName: String, examId: String) {
        // Cancelling first stops the countdown as soon as the exam is submitted.
        countDownTimer?.cancel()

        var correctCount = 0
        var wrongCount = 0
        // Unanswered questions count as neither correct nor wrong; answer letters are compared
        // without regard to case.
        for (q in questionList) {
            if (q.selectedAnswer.isNotEmpty()) {
                if (q.selectedAnswer.equals(q.correctAnswer, ignoreCase = true)) {
                    correctCount++
                } else {
                    wrongCount++
                }
            }
        }
        
        // For example, 7 correct, 2 wrong and a negativeMark of 0.25 give 7 - 0.5 = 6.5; with
        // enough wrong answers the score can fall below zero.
        val totalScoreValue = correctCount * 1.0 - wrongCount * examNegativeMark

        // These lines read the activity's launching intent, because the local intent declared
        // below takes effect only from its own line onward; the category falls back to the exam
        // name.
        val examName = intent.getStringExtra("EXAM_NAME") ?: getString(R.string.default_exam_result)
        val examCategory = intent.getStringExtra("EXAM_CATEGORY") ?: examName

        val intent = Intent(this, ResultActivity::class.java).apply {
            putExtra("EXAM_NAME", examName)
            putExtra("EXAM_CATEGORY", examCategory)
            putExtra("EXAM_ID", examId)
            putExtra("NODE_NAME", nodeName)
            putExtra("TOTAL_QUESTIONS", questionList.size)
            putExtra("CORRECT_ANSWERS", correctCount)
            putExtra("WRONG_ANSWERS", wrongCount)
            putExtra("SCORE", totalScoreValue)
            // Copying into a new ArrayList passes the questions with their selected answers as
            // they stand at submit time.
            putExtra("QUESTION_LIST", ArrayList(questionList))
        }

        startActivity(intent)
        // Finishing removes this screen, so going back from the results does not return to the
        // submitted exam.
        finish()
    }
}
