/*
 * Searches the question text stored under two database trees, "study_exams" and then "exams", and
 * lists the matches. performSearch resets the views and the shared matchedQuestions list, numbers
 * the search, and reads study_exams once. Its callback then starts searchInExams, which reads
 * exams and calls updateUI to show either the list or the empty view. Both reads turn each
 * matching child into a Question through parseQuestion, which accepts either flat option fields or
 * an indexed options list, and either a letter answer or a numeric index.
 */
package com.velnonor.livemcq

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class QuestionSearchActivity : AppCompatActivity() {
    private lateinit var etSearchInput: EditText
    private lateinit var btnSearchTrigger: ImageView
    private lateinit var rvSearchResults: RecyclerView
    private lateinit var pbSearch: ProgressBar
    private lateinit var llNoSearchData: View

    private val matchedQuestions = mutableListOf<Question>()
    private var searchCount = 0 // only the latest search's callbacks fill matchedQuestions
    private lateinit var questionAdapter: QuestionAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_question_search)

        // Use light status bar icons
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = false

        // Handle window insets
        val appBarSearch = findViewById<View>(R.id.appBarSearch)
        // Only the app bar is padded, by the status bar height, so the toolbar sits below it;
        // returning insets unchanged lets other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(appBarSearch) { v, insets ->
            val innerPadding = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(0, innerPadding.top, 0, 0)
            insets
        }

        val toolbar = findViewById<Toolbar>(R.id.toolbarSearch)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }

        etSearchInput = findViewById(R.id.etSearchInput)
        btnSearchTrigger = findViewById(R.id.btnSearchTrigger)
        rvSearchResults = findViewById(R.id.rvSearchResults)
        pbSearch = findViewById(R.id.pbSearch)
        llNoSearchData = findViewById(R.id.llNoSearchData)

        rvSearchResults.layoutManager = LinearLayoutManager(this)
        // The click lambda ignores both of its arguments, so tapping a result triggers nothing on
        // this screen.
        questionAdapter = QuestionAdapter(this, true, { _, _ -> })
        rvSearchResults.adapter = questionAdapter

        // Load initial query from intent
        val initialQuery = intent.getStringExtra("SEARCH_QUERY")
        // A query passed in the launching intent runs at once; a missing or empty extra leaves the
        // screen idle until the user searches.
        if (!initialQuery.isNullOrEmpty()) {
            etSearchInput.setText(initialQuery)
            performSearch(initialQuery)
        }

        btnSearchTrigger.setOnClickListener {
            // Trimming makes whitespace-only input count as empty, so it starts no search.
            val query = etSearchInput.text.toString().trim()
            if (query.isNotEmpty()) {
                performSearch(query)
            }
        }

        etSearchInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) {
                val query = etSearchInput.text.toString().trim()
                if (query.isNotEmpty()) {
                    performSearch(query)
                }
                // Returning true consumes the search action even when the query is empty; any
                // other action returns false and keeps its default handling.
                true
            } else false
        }
    }

    private fun performSearch(query: String) {
        pbSearch.visibility = View.VISIBLE
        rvSearchResults.visibility = View.GONE
        llNoSearchData.visibility = View.GONE
        // The list is shared by both read callbacks, so it is emptied here before either of them
        // adds to it.
        matchedQuestions.clear()
        // Example: two quick searches capture 1 and 2; when the first read returns, search is 1
        // but searchCount is 2, so its callback exits early.
        val search = ++searchCount

        val searchDb = FirebaseDatabase.getInstance().getReference("study_exams")
        searchDb.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(exSnapshot: DataSnapshot) {
                // This check runs before any list change, and it also stops a stale search from
                // chaining into the exams read.
                if (search != searchCount) return
                if (exSnapshot.exists()) {
                    for (exSnap in exSnapshot.children) {
                        val questionsSnap = exSnap.child("questions")
                        if (questionsSnap.exists()) {
                            for (qSnap in questionsSnap.children) {
                                try {
                                    val questionText = qSnap.child("question").getSafeString()
                                    // A case-insensitive substring test on the question text only,
                                    // so "CELL" matches "What is a cell wall?"; options and
                                    // explanation are never searched.
                                    if (questionText.contains(query, ignoreCase = true)) {
                                        val parsed = parseQuestion(qSnap)
                                        if (parsed != null) {
                                            matchedQuestions.add(parsed)
                                        }
                                    }
                                } catch (e: Exception) {
                                    // A child that throws while being read is logged and skipped,
                                    // and the loop goes on with the next question.
                                    e.printStackTrace()
                                }
                            }
                        }
                    }
                }

                // Also search regular exams
                searchInExams(query, search)
            }

            // On failure the exams read never starts, so updateUI is not called and both the list
            // and the empty view stay hidden.
            override fun onCancelled(error: DatabaseError) {
                pbSearch.visibility = View.GONE
                Toast.makeText(this@QuestionSearchActivity, "Search failed: ${error.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun searchInExams(query: String, search: Int) {
        val databaseRef = FirebaseDatabase.getInstance().getReference("exams")
        databaseRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (search != searchCount) return
                if (snapshot.exists()) {
                    for (exSnap in snapshot.children) {
                        val questionsSnap = exSnap.child("questions")
                        if (questionsSnap.exists()) {
                            for (qSnap in questionsSnap.children) {
                                try {
                                    val questionText = qSnap.child("question").getSafeString()
                                    if (questionText.contains(query, ignoreCase = true)) {
                                        val parsed = parseQuestion(qSnap)
                                        // This pass skips an id that is already in the list, so a
                                        // key found in both trees is shown once, e.g. "q7" under
                                        // study_exams and exams; repeats inside study_exams are
                                        // not filtered.
                                        if (parsed != null && !matchedQuestions.any { it.id == parsed.id }) {
                                            matchedQuestions.add(parsed)
                                        }
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    }
                }
                // updateUI is reached only from this listener, so the spinner stays visible until
                // both reads have finished.
                updateUI()
            }

            override fun onCancelled(error: DatabaseError) {
                // A failed exams read still shows whatever the study_exams pass found, or the
                // empty view if it found nothing.
                updateUI()
            }
        })
    }

    private fun parseQuestion(qSnap: DataSnapshot): Question? {
        // A snapshot with no key yields an empty id.
        val id = qSnap.key ?: ""
        val questionText = qSnap.child("question").getSafeString()
        
        var optA = qSnap.child("optionA").getSafeString()
        var optB = qSnap.child("optionB").getSafeString()
        var optC = qSnap.child("optionC").getSafeString()
        var optD = qSnap.child("optionD").getSafeString()

        // The options list replaces the flat fields only when it has at least four children, read
        // by the keys "0" to "3"; with three children the flat optionA to optionD values are kept.
        if (qSnap.hasChild("options")) {
            val optionsSnap = qSnap.child("options")
            if (optionsSnap.childrenCount >= 4) {
                optA = optionsSnap.child("0").getSafeString()
                optB = optionsSnap.child("1").getSafeString()
                optC = optionsSnap.child("2").getSafeString()
                optD = optionsSnap.child("3").getSafeString()
            }
        }

        var correctAnswer = qSnap.child("correctAnswer").getSafeString()
        // A non-empty letter answer wins; otherwise the numeric index maps 0 to 3 onto A to D,
        // e.g. correct = 2 gives "C", and any other number falls back to "A".
        if (correctAnswer.isEmpty() && qSnap.hasChild("correct")) {
            correctAnswer = when (qSnap.child("correct").getSafeInt()) {
                0 -> "A"
                1 -> "B"
                2 -> "C"
                3 -> "D"
                else -> "A"
            }
        }

        val explanation = qSnap.child("explanation").getSafeString()

        // Empty question text yields null so callers drop the entry; here that cannot happen for a
        // match, since text containing a non-empty query is itself non-empty.
        return if (questionText.isNotEmpty()) {
            Question(
                id,
                questionText,
                optA,
                optB,
                optC,
                optD,
                correctAnswer,
                "",
                explanation
            )
        } else null
    }

    private fun updateUI() {
        pbSearch.visibility = View.GONE
        if (matchedQuestions.isNotEmpty()) {
            rvSearchResults.visibility = View.VISIBLE
            llNoSearchData.visibility = View.GONE
            // The adapter receives the activity's own matchedQuestions list, which the next search
            // clears and refills.
            questionAdapter.submitQuestionList(matchedQuestions)
        } else {
            rvSearchResults.visibility = View.GONE
            llNoSearchData.visibility = View.VISIBLE
        }
    }
}
