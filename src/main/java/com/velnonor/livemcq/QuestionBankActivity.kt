/*
 * Shows the categories under the "question_banks" database node in a two-column grid with
 * swipe-to-refresh. fetchData attaches a SubjectValueListener, which rebuilds the grid adapter on
 * every data change for as long as it stays attached. The activity keeps that one listener so each
 * refresh replaces it rather than stacking a second one, and onDestroy detaches it.
 */
package com.velnonor.livemcq

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class QuestionBankActivity : AppCompatActivity() {
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Public because SubjectValueListener writes default and renamed categories back through this
     * reference.
     */
    val dbRef = FirebaseDatabase.getInstance().getReference("question_banks")
    /**
     * Holds the listener currently attached to dbRef; null until the first fetch.
     */
    private var valueEventListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) { 
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_question_bank)
 
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(R.id.mainQuestionBank)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Bottom padding stays 0, so only the top and side system bars push the content in.
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, 0)
            insets
        }

        val toolbar = findViewById<Toolbar>(R.id.toolbarQuestionBank)
        setSupportActionBar(toolbar) 
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "প্রশ্নব্যাংক"
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() } 

        // গ্রিড সেটআপ (২ কলাম)
        val rv = findViewById<RecyclerView>(R.id.rvQuestionBank)
        rv.layoutManager = GridLayoutManager(this, 2)

        // সোয়াইপ রিফ্রেশ সেটআপ
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.primaryColor))
        swipeRefreshLayout.setOnRefreshListener {
            refreshData()
        }

        fetchData()
    }

    private fun fetchData() {
        val rv = findViewById<RecyclerView>(R.id.rvQuestionBank)
        // Detaching the previous listener first keeps only one attached; without it each refresh
        // would add another and every change would rebuild the grid once per listener.
        valueEventListener?.let { dbRef.removeEventListener(it) }
        valueEventListener = dbRef.addValueEventListener(SubjectValueListener(rv, this))
    }

    private fun refreshData() {
        fetchData()
        // The spinner is hidden after a fixed 1000 ms whether or not new data has arrived by then.
        Handler(Looper.getMainLooper()).postDelayed({
            swipeRefreshLayout.isRefreshing = false
        }, 1000)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops grid updates and database writes from the listener once the activity is gone.
        valueEventListener?.let { dbRef.removeEventListener(it) }
    }
}
