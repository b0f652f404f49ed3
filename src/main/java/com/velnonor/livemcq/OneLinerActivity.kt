/*
 * Shows one exam's question-and-answer one-liners in a list, read once from Firebase Realtime
 * Database. onCreate sets up the toolbar and window insets from intent extras, then binds an
 * OneLinerAdapter to the activity's own mutable list. When an exam id was passed, it calls
 * fetchOneLiners, which refills that same list in place and notifies the adapter. The adapter also
 * gets the exam id and title, which it uses for per-row favorites.
 */
package com.velnonor.livemcq

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class OneLinerActivity : AppCompatActivity() {

    private lateinit var rvOneLiners: RecyclerView
    private lateinit var progressBar: LinearProgressIndicator
    /**
     * Shared by reference with the adapter, so it is cleared and refilled rather than replaced,
     * and each change must be followed by a notify call.
     */
    private val oneLiners = mutableListOf<OneLiner>()
    private lateinit var adapter: OneLinerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_one_liner)

        // With edge-to-edge enabled, content can draw under the system bars, so the root view is
        // padded by their insets.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        val toolbar = findViewById<Toolbar>(R.id.toolbarOneLiner)
        setSupportActionBar(toolbar)
        // This title is also handed to the adapter, which stores it in each favorite record as the
        // exam title.
        val title = intent.getStringExtra("ONELINER_TITLE") ?: "এক কথায় উত্তর"
        supportActionBar?.title = title
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        rvOneLiners = findViewById(R.id.rvOneLiners)
        progressBar = findViewById(R.id.progressBar)

        // An empty id skips the fetch, and the adapter then hides every bookmark icon.
        val examId = intent.getStringExtra("EXAM_ID") ?: ""
        // Chooses the top-level node, so data is read from nodeName/examId/oneLiners.
        val nodeName = intent.getStringExtra("NODE_NAME") ?: "study_exams"

        rvOneLiners.layoutManager = LinearLayoutManager(this)
        adapter = OneLinerAdapter(oneLiners, examId, title)
        rvOneLiners.adapter = adapter

        if (examId.isNotEmpty()) {
            fetchOneLiners(nodeName, examId)
        } else {
            Toast.makeText(this, "ডেটা পাওয়া যায়নি", Toast.LENGTH_SHORT).show()
        }
    }

    private fun fetchOneLiners(nodeName: String, examId: String) {
        progressBar.visibility = View.VISIBLE
        FirebaseDatabase.getInstance().getReference(nodeName).child(examId).child("oneLiners")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    oneLiners.clear()
                    if (snapshot.exists()) {
                        for (snap in snapshot.children) {
                            val q = snap.child("q").getSafeString()
                            val a = snap.child("a").getSafeString()
                            // Entries with an empty question or answer are dropped, so five
                            // children with one missing answer give four rows.
                            if (q.isNotEmpty() && a.isNotEmpty()) oneLiners.add(OneLiner(q, a))
                        }
                    }
                    adapter.notifyDataSetChanged()
                    progressBar.visibility = View.GONE
                    // This also fires when the oneLiners node does not exist, since the list stays
                    // empty.
                    if (oneLiners.isEmpty()) Toast.makeText(this@OneLinerActivity, "কোনো ডেটা পাওয়া যায়নি", Toast.LENGTH_SHORT).show()
                }
                // On failure the list keeps whatever it held, and only the progress bar is hidden.
                override fun onCancelled(error: DatabaseError) {
                    progressBar.visibility = View.GONE
                    Toast.makeText(this@OneLinerActivity, "Error: ${error.message}", Toast.LENGTH_SHORT).show()
                }
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        rvOneLiners.adapter = null // recycles the rows, which removes their favorite listeners
    }
}
