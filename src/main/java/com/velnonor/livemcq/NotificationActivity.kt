/*
 * Shows the notifications screen. It keeps a live listener on the notifications node, ordered by
 * timestamp. On every change it rebuilds a shared list with the public entries and the ones whose
 * targetUid matches the signed-in user, then hands that list to NotificationAdapter.
 * Pull-to-refresh re-attaches the listener after removing the old one, and onDestroy detaches it.
 * The progress bar stays visible until the first callback arrives.
 */
package com.velnonor.livemcq

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener

import androidx.activity.enableEdgeToEdge

class NotificationActivity : AppCompatActivity() {

    private lateinit var adapter: NotificationAdapter
    /**
     * This is the same list instance the adapter reads. It is cleared and refilled in place, so
     * reassigning it would leave the adapter showing the old list.
     */
    private val notificationList = mutableListOf<Notification>()
    private lateinit var rvNotifications: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyStateView: LinearLayout
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * This field and the next are kept together so the listener can be removed from the exact
     * query it was added to. Both stay null until fetchNotifications first runs.
     */
    private var timestampQuery: Query? = null
    private var valueEventListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        enableEdgeToEdge()
        setContentView(R.layout.activity_notification)
        
        // Light status bar icons
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController?.isAppearanceLightStatusBars = false

        findViewById<ImageView>(R.id.btnBack).setOnClickListener {
            finish()
        }

        rvNotifications = findViewById(R.id.rvNotifications)
        progressBar = findViewById(R.id.progressBarNotification)
        emptyStateView = findViewById(R.id.emptyState)

        rvNotifications.layoutManager = LinearLayoutManager(this)
        // The adapter gets the list by reference, so later changes only need a notify call.
        adapter = NotificationAdapter(notificationList)
        rvNotifications.adapter = adapter

        // Setup SwipeRefreshLayout
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setColorSchemeColors(
            ContextCompat.getColor(this, R.color.primaryColor)
        )
        swipeRefreshLayout.setOnRefreshListener {
            refreshData()
        }

        fetchNotifications()
    }

    private fun fetchNotifications() {
        val dbRef = FirebaseDatabase.getInstance().getReference("notifications")
        
        // This is read once per fetch. If no user is signed in it is null, and only entries whose
        // targetUid is null pass the filter below.
        val currentUserUid = FirebaseAuth.getInstance().currentUser?.uid

        // Detaches the listener from a previous call, so repeated refreshes do not pile up
        // listeners that each rebuild the list.
        valueEventListener?.let { timestampQuery?.removeEventListener(it) }
        // Results arrive in ascending timestamp order; the reverse after the loop makes them
        // newest-first.
        val query = dbRef.orderByChild("timestamp")
        timestampQuery = query
        valueEventListener = query.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Each callback carries the whole node, so the list is rebuilt from scratch rather
                // than merged.
                notificationList.clear()
                
                for (data in snapshot.children) {
                    val id = data.child("id").getSafeString()
                    val title = data.child("title").getSafeString()
                    val message = data.child("message").getSafeString()
                    val timestamp = data.child("timestamp").getSafeLong()
                    val image = data.child("image").getSafeString()
                    // A missing targetUid child yields null, which the filter below treats as a
                    // notification for everyone.
                    val targetUid = if (data.hasChild("targetUid")) data.child("targetUid").getSafeString() else null

                    val notification = Notification(id, title, message, timestamp, image, targetUid)

                    // Logic: Show public notifications OR notifications meant specifically for this user
                    if (notification.targetUid == null || notification.targetUid == currentUserUid) {
                        notificationList.add(notification)
                    }
                }
                
                // For example, timestamps that arrive as 100, 200, 300 end up as 300, 200, 100.
                notificationList.reverse()
                adapter.notifyDataSetChanged()
                
                progressBar.visibility = View.GONE
                
                if (notificationList.isEmpty()) {
                    emptyStateView.visibility = View.VISIBLE
                    rvNotifications.visibility = View.GONE
                } else {
                    emptyStateView.visibility = View.GONE
                    rvNotifications.visibility = View.VISIBLE
                }
            }

            // On a read failure the spinner is hidden and the empty state is shown, while the list
            // keeps its previous contents.
            override fun onCancelled(error: DatabaseError) {
                progressBar.visibility = View.GONE
                emptyStateView.visibility = View.VISIBLE
            }
        })
    }

    /**
     * Re-attaching the listener delivers a fresh onDataChange with current data. The refresh
     * spinner is cleared on a fixed 1000 ms timer, not when that data arrives.
     */
    private fun refreshData() {
        fetchNotifications()
        
        // Stop refreshing after 1 second
        Handler(Looper.getMainLooper()).postDelayed({
            swipeRefreshLayout.isRefreshing = false
        }, 1000)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops callbacks from reaching this activity's views after it is destroyed.
        valueEventListener?.let { timestampQuery?.removeEventListener(it) }
    }
}
