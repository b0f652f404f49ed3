/*
 * Shows the signed-in user's saved favorites from Firebase Realtime Database in one RecyclerView,
 * with chips switching between questions, articles and one-liners. Every chip change,
 * pull-to-refresh and the first launch call loadFavorites, which detaches the previous listener
 * and attaches a new ValueEventListener at users/<uid>/favorites/<type>. On each data change the
 * listener rebuilds the list for the current type, toggles the empty-state view and notifies that
 * type's adapter. The three lists are shared by reference with their adapters, and currentType
 * decides both the database path and which list is filled.
 */
package com.velnonor.livemcq

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.chip.ChipGroup
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class FavoriteActivity : AppCompatActivity() {

    /**
     * Holds "questions", "articles" or "oneliners". The listener reads this field when data
     * arrives, not when it is created, so a listener must be removed before currentType changes
     * meaning.
     */
    private var currentType = "questions"

    /**
     * Each adapter receives these same list objects, so they must be cleared and refilled in place
     * and never reassigned, or the adapters would keep showing the old lists.
     */
    private val questionList: MutableList<Question> = ArrayList()
    private val articleList: MutableList<FavoriteArticle> = ArrayList()
    private val oneLinerList: MutableList<FavoriteOneLiner> = ArrayList()

    private lateinit var questionAdapter: FavoriteAdapter
    private lateinit var articleAdapter: FavoriteArticleAdapter
    private lateinit var oneLinerAdapter: FavoriteOneLinerAdapter
    
    private lateinit var rvFavorites: RecyclerView
    private lateinit var rlEmptyState: View
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    /**
     * Only one listener is kept attached at a time. These fields remember it so it can be removed
     * before a new one is added and again in onDestroy.
     */
    private var currentRef: DatabaseReference? = null
    private var currentListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_favorite)

        WindowCompat.getInsetsController(window, window.decorView)?.isAppearanceLightStatusBars = false

        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }

        rvFavorites = findViewById(R.id.rvFavorites)
        rlEmptyState = findViewById(R.id.rlEmptyState)
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.primaryColor))
        
        // Setup pull to refresh
        swipeRefreshLayout.setOnRefreshListener {
            // The ValueEventListener will automatically update the data
            loadFavorites()
            // Stop the refresh indicator after a second
            Handler(Looper.getMainLooper()).postDelayed({
                // The spinner is cleared after a fixed 1000 ms, whether or not onDataChange or
                // onCancelled has run by then.
                swipeRefreshLayout.isRefreshing = false
            }, 1000)
        }

        rvFavorites.layoutManager = LinearLayoutManager(this)

        // Each adapter gets a callback that switches to the empty-state view. When the callback
        // runs is decided inside the adapter.
        questionAdapter = FavoriteAdapter(this, questionList) {
             rlEmptyState.visibility = View.VISIBLE
             rvFavorites.visibility = View.GONE
        }
        
        articleAdapter = FavoriteArticleAdapter(this, articleList) {
             rlEmptyState.visibility = View.VISIBLE
             rvFavorites.visibility = View.GONE
        }

        oneLinerAdapter = FavoriteOneLinerAdapter(this, oneLinerList) {
             rlEmptyState.visibility = View.VISIBLE
             rvFavorites.visibility = View.GONE
        }

        val chipGroup = findViewById<ChipGroup>(R.id.chipGroupFavorites)
        // An id that matches no branch leaves currentType and the adapter unchanged, but
        // loadFavorites still runs and reattaches to the same path.
        chipGroup.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.chipQuestions -> {
                    currentType = "questions"
                    rvFavorites.adapter = questionAdapter
                }
                R.id.chipArticles -> {
                    currentType = "articles"
                    rvFavorites.adapter = articleAdapter
                }
                R.id.chipOneLiners -> {
                    currentType = "oneliners"
                    rvFavorites.adapter = oneLinerAdapter
                }
            }
            loadFavorites()
        }
        
        // Initial Load
        rvFavorites.adapter = questionAdapter
        // This first load matches the default currentType of "questions".
        loadFavorites()
    }

    private fun loadFavorites() {
        // With no signed-in user this returns before the old listener is removed, so any earlier
        // attachment stays active.
        val user = FirebaseAuth.getInstance().currentUser ?: return
        val uid = user.uid ?: return

        // Without this removal, listeners would pile up with each chip tap or refresh, and every
        // one of them would rewrite the lists.
        currentRef?.let { ref -> currentListener?.let { ref.removeEventListener(it) } }

        currentRef = FirebaseDatabase.getInstance()
            .getReference("users")
            .child(uid)
            .child("favorites")
            .child(currentType)

        currentListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Only the current type's list is cleared. The other lists keep items from earlier
                // loads until their chip is chosen again.
                if (currentType == "questions") questionList.clear()
                if (currentType == "articles") articleList.clear()
                if (currentType == "oneliners") oneLinerList.clear()

                if (snapshot.exists()) {
                    for (snap in snapshot.children) {
                        if (currentType == "questions") {
                             // The stored key "userAnswer" is read into selectedAnswer. All other
                             // fields use keys that match their names.
                             val q = Question(
                                id = snap.child("id").getSafeString(),
                                question = snap.child("question").getSafeString(),
                                optionA = snap.child("optionA").getSafeString(),
                                optionB = snap.child("optionB").getSafeString(),
                                optionC = snap.child("optionC").getSafeString(),
                                optionD = snap.child("optionD").getSafeString(),
                                correctAnswer = snap.child("correctAnswer").getSafeString(),
                                selectedAnswer = snap.child("userAnswer").getSafeString(),
                                explanation = snap.child("explanation").getSafeString()
                            )
                            questionList.add(q)
                        } else if (currentType == "articles") {
                            val article = FavoriteArticle(
                                id = snap.child("id").getSafeString(),
                                title = snap.child("title").getSafeString(),
                                content = snap.child("content").getSafeString()
                            )
                            articleList.add(article)
                        } else if (currentType == "oneliners") {
                            val item = FavoriteOneLiner(
                                id = snap.child("id").getSafeString(),
                                examId = snap.child("examId").getSafeString(),
                                examTitle = snap.child("examTitle").getSafeString(),
                                q = snap.child("q").getSafeString(),
                                a = snap.child("a").getSafeString()
                            )
                            oneLinerList.add(item)
                        }
                    }
                }

                // The else branch covers "oneliners" and any other value of currentType.
                val isEmpty = when(currentType) {
                    "questions" -> questionList.isEmpty()
                    "articles" -> articleList.isEmpty()
                    else -> oneLinerList.isEmpty()
                }

                // For example, a path with no children fails snapshot.exists(), leaves the list
                // empty, and shows the empty state instead of the list.
                if (isEmpty) {
                    rlEmptyState.visibility = View.VISIBLE
                    rvFavorites.visibility = View.GONE
                } else {
                    rlEmptyState.visibility = View.GONE
                    rvFavorites.visibility = View.VISIBLE
                }

                // A full notifyDataSetChanged is used because the list was rebuilt from scratch
                // rather than edited item by item.
                if (currentType == "questions") questionAdapter.notifyDataSetChanged()
                if (currentType == "articles") articleAdapter.notifyDataSetChanged()
                if (currentType == "oneliners") oneLinerAdapter.notifyDataSetChanged()
            }

            override fun onCancelled(error: DatabaseError) {
                // On failure the lists and views stay as they were, and only a toast is shown.
                Toast.makeText(this@FavoriteActivity, "Load failed", Toast.LENGTH_SHORT).show()
            }
        }

        // addValueEventListener delivers the current data once and then again on every later
        // change at this path.
        currentRef?.let { ref -> currentListener?.let { ref.addValueEventListener(it) } }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaching here keeps the callback from touching this activity's views after it is
        // destroyed.
        currentRef?.let { ref -> currentListener?.let { ref.removeEventListener(it) } }
    }
}
