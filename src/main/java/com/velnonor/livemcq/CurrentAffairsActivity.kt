/*
 * Shows monthly current-affairs entries read live from the "current_affairs_list" node of Firebase
 * Realtime Database, with a question total in a header. onCreate wires the views and an adapter
 * around the shared monthList, then attaches one value listener. Every database change rebuilds
 * monthList in place and redraws the adapter, and onDestroy detaches that listener.
 */
package com.velnonor.livemcq

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class CurrentAffairsActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: CurrentAffairsAdapter
    /**
     * The adapter holds this same instance, so the list is only cleared and refilled; a new list
     * would leave the adapter showing stale rows.
     */
    private val monthList = ArrayList<CurrentAffairsMonth>()
    private lateinit var tvTotalQ: TextView
    private lateinit var database: DatabaseReference
    private var valueEventListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_current_affairs)

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content)) { v: View, insets: WindowInsetsCompat ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Bottom padding stays 0 so content runs under the navigation bar; returning the
            // insets unconsumed lets child views still receive them.
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, 0)
            insets
        }

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        tvTotalQ = findViewById(R.id.totalQCount)
        recyclerView = findViewById(R.id.rvMonthlyCurrentAffairs)
        
        val layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        
        adapter = CurrentAffairsAdapter(this, monthList)
        recyclerView.adapter = adapter

        // Firebase Setup
        database = FirebaseDatabase.getInstance().getReference("current_affairs_list")
        
        // Runs last because the first callback writes to tvTotalQ and adapter, which must already
        // be set.
        fetchMonths()
    }

    private fun fetchMonths() {
        valueEventListener = database.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                monthList.clear()
                var totalQ = 0
                if (snapshot.exists()) {
                    for (monthSnap in snapshot.children) {
                        try {
                            // Each child is parsed inside try, so one child that throws is logged
                            // and skipped while the others still load.
                            val id = monthSnap.key ?: ""
                            val name = monthSnap.child("name").getSafeString()
                            val shortMonth = monthSnap.child("shortMonth").getSafeString()
                            val subtitle = monthSnap.child("subtitle").getSafeString()
                            val qCountVal = monthSnap.child("qCount").getSafeInt()
                            
                            // Sums every loaded child, e.g. qCount 10, 20 and 30 gives a header of
                            // "60+" plus the label; each child is then inserted at index 0, so
                            // snapshot order A, B, C is shown as C, B, A.
                            totalQ += qCountVal
                            // Newest entries first
                            monthList.add(0, CurrentAffairsMonth(id, name, shortMonth, subtitle, qCountVal))
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    // Set only when the node exists; if it is missing, the list empties but the
                    // header keeps its last text.
                    tvTotalQ.text = "$totalQ+ প্রশ্নোত্তর"
                }
                adapter.notifyDataSetChanged()
            }

            override fun onCancelled(error: DatabaseError) {
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Without this, updates keep arriving after the activity is destroyed.
        valueEventListener?.let { database.removeEventListener(it) }
    }
}
