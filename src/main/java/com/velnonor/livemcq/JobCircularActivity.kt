/*
 * Shows job circulars from the "job_circulars" database node as a list, newest first, and opens a
 * circular's link when its row is tapped. onCreate sets up the toolbar, the list and
 * swipe-to-refresh, then attaches a value listener. Each snapshot rebuilds the shared circularList
 * in place, sorts it and tells the adapter to redraw, while switching between the list and the
 * empty state. The query and listener are kept in fields, so a refresh or onDestroy can detach the
 * previous listener first.
 */
package com.velnonor.livemcq

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.activity.enableEdgeToEdge
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener

class JobCircularActivity : AppCompatActivity() {

    /**
     * This is handed to the adapter as the same list object, so filling it here and calling
     * notifyDataSetChanged is what changes the displayed rows.
     */
    private val circularList = mutableListOf<JobCircular>()
    private lateinit var adapter: JobCircularAdapter

    private lateinit var rvCirculars: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyStateView: LinearLayout
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private var timestampQuery: Query? = null
    private var valueEventListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_job_circular)

        // Handle edge-to-edge insets
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.appBarLayout)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Only the app bar gets the top and side insets, with the bottom left at zero. The
            // insets are returned unconsumed, so other views still receive them.
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, 0)
            insets
        }

        val toolbar: Toolbar = findViewById(R.id.toolbarCircular)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val upArrow = ContextCompat.getDrawable(this, R.drawable.ic_back_arrow)
        upArrow?.setTint(ContextCompat.getColor(this, android.R.color.white))
        supportActionBar?.setHomeAsUpIndicator(upArrow)
        toolbar.setNavigationOnClickListener {
            finish()
        }

        rvCirculars = findViewById(R.id.rvCirculars)
        progressBar = findViewById(R.id.progressBarCircular)
        emptyStateView = findViewById(R.id.emptyStateCircular)
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)

        rvCirculars.layoutManager = LinearLayoutManager(this)
        adapter = JobCircularAdapter(circularList) { circular ->
            openWebLink(circular.link)
        }
        rvCirculars.adapter = adapter

        // Setup swiping to refresh list
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.primaryColor))
        swipeRefreshLayout.setOnRefreshListener {
            refreshData()
        }

        fetchJobCirculars()
    }

    private fun fetchJobCirculars() {
        val dbRef = FirebaseDatabase.getInstance().getReference("job_circulars")
        // Detaches the listener from the previous call; otherwise every swipe refresh would leave
        // one more live listener rebuilding the list on each change.
        valueEventListener?.let { timestampQuery?.removeEventListener(it) }
        val query = dbRef.orderByChild("timestamp")
        timestampQuery = query
        // The listener fires once with the current data and again on every later change under the
        // node, until it is removed.
        valueEventListener = query.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Clearing first makes each snapshot replace the list instead of appending to it.
                circularList.clear()
                for (data in snapshot.children) {
                    val circular = JobCircular(
                        id = data.child("id").getSafeString(),
                        title = data.child("title").getSafeString(),
                        link = data.child("link").getSafeString(),
                        timestamp = data.child("timestamp").getSafeLong()
                    )
                    circularList.add(circular)
                }
                
                // Reverse sort to show the newest entries first
                circularList.sortByDescending { it.timestamp ?: 0L }
                
                adapter.notifyDataSetChanged()

                progressBar.visibility = View.GONE
                if (circularList.isEmpty()) {
                    emptyStateView.visibility = View.VISIBLE
                    rvCirculars.visibility = View.GONE
                } else {
                    emptyStateView.visibility = View.GONE
                    rvCirculars.visibility = View.VISIBLE
                }
            }

            override fun onCancelled(error: DatabaseError) {
                progressBar.visibility = View.GONE
                emptyStateView.visibility = View.VISIBLE
                Toast.makeText(this@JobCircularActivity, "ডাটা লোড করতে সমস্যা হয়েছে", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun openWebLink(link: String?) {
        if (!link.isNullOrEmpty()) {
            try {
                val finalUrl = if (link.startsWith("http://") || link.startsWith("https://")) {
                    link
                } else {
                    "https://$link"
                }
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl))
                startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(this, "লিংকটি অবৈধ বা ওপেন করা সম্ভব নয়", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(this, "এই বিজ্ঞপ্তির কোনো লিংক দেওয়া হয়নি", Toast.LENGTH_SHORT).show()
        }
    }

    private fun refreshData() {
        fetchJobCirculars()
        // The spinner stops after a fixed one second, whether or not the new snapshot has arrived
        // by then.
        Handler(Looper.getMainLooper()).postDelayed({
            swipeRefreshLayout.isRefreshing = false
        }, 1000)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaching here stops database callbacks from updating the views of a destroyed activity.
        valueEventListener?.let { timestampQuery?.removeEventListener(it) }
    }
}
