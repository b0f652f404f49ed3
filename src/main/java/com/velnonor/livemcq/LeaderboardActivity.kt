/*
 * Shows a ranked list of users read from the "users" node of Firebase Realtime Database, scored
 * for the period picked in a toggle group. fetchLeaderboardData rebuilds the shared allUsers list
 * from one snapshot. It skips hidden users, picks each user's score for selectedPeriod, sorts the
 * list highest first and calls updateUI. updateUI fills three podium slots from the first three
 * entries, gives the rest to LeaderboardAdapter and shows the signed-in user's own rank.
 * selectedPeriod is read when the data arrives, not when the request is made, so it must be set
 * before the fetch is started.
 */
package com.velnonor.livemcq

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.imageview.ShapeableImageView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.util.Calendar
import java.util.Locale

class LeaderboardActivity : AppCompatActivity() {

    private lateinit var rvLeaderboard: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var layoutMyRank: View
    private lateinit var toggleGroup: MaterialButtonToggleGroup
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    /**
     * Holds the current period's users, sorted highest score first, so an entry's index plus one
     * is its displayed rank. Each onDataChange clears and refills it.
     */
    private val allUsers = ArrayList<LeaderboardUser>()
    /**
     * One of "MONTHLY", "YEARLY" or "ALL_TIME". It starts as "MONTHLY" for the first fetch in
     * onCreate.
     */
    private var selectedPeriod = "MONTHLY"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_leaderboard)

        // Under edge-to-edge, pads the app bar's top by the system bar inset. It returns the
        // insets unchanged so other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.appBarLayout)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        
            v.setPadding(0, systemBars.top, 0, 0)
            insets
        }

        val myRankInner = findViewById<View>(R.id.llMyRankInner)

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layoutMyRank)) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        
            // Converts 16dp to pixels. At density 3.0 this is 48px, so the bottom padding becomes
            // 48 plus the system bar's bottom inset.
            val padding = (16 * resources.displayMetrics.density).toInt()
            myRankInner.setPadding(
                padding, 
                padding, 
                padding, 
                padding + systemBars.bottom
            )
            insets
        }

        val toolbar = findViewById<Toolbar>(R.id.toolbarLeaderboard)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        rvLeaderboard = findViewById(R.id.rvLeaderboard)
        progressBar = findViewById(R.id.progressBar)
        layoutMyRank = findViewById(R.id.layoutMyRank)
        toggleGroup = findViewById(R.id.toggleGroup)
        rvLeaderboard.layoutManager = LinearLayoutManager(this)

        rvLeaderboard.isNestedScrollingEnabled = false

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.primaryColor))

        // Pull-to-refresh only fetches again. The spinner is stopped by a timer in refreshData,
        // not by the fetch result.
        swipeRefreshLayout.setOnRefreshListener {
            refreshData()
        }

        // Unchecked events are ignored, so each newly checked button leads to one fetch. Any id
        // other than the monthly and yearly buttons maps to "ALL_TIME".
        toggleGroup.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (isChecked) {
                selectedPeriod = when (checkedId) {
                    R.id.btnMonthly -> "MONTHLY"
                    R.id.btnYearly -> "YEARLY"
                    else -> "ALL_TIME"
                }
                fetchLeaderboardData()
            }
        }

        fetchLeaderboardData()
    }

    private fun fetchLeaderboardData() {
        val usersRef = FirebaseDatabase.getInstance().getReference("users")

        // Reads the whole users node once per call. The list does not follow later database
        // changes until the next fetch.
        usersRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // The list is cleared before the exists check, so a missing node also leaves it
                // empty.
                allUsers.clear()
                if (snapshot.exists()) {
                    val calendar = Calendar.getInstance()
                    val currentYear = calendar.get(Calendar.YEAR)
                    // Calendar.MONTH is zero-based: March gives 2, plus one is 3, formatted as
                    // "03", so the key is the year, an underscore and "03". Locale.US keeps the
                    // digits ASCII on any device locale.
                    val currentMonthStr = String.format(Locale.US, "%02d", calendar.get(Calendar.MONTH) + 1)
                    val currentMonthKey = "${currentYear}_$currentMonthStr"
                    val currentYearKey = currentYear.toString()

                    for (userSnap in snapshot.children) {
                        // Each user is parsed in its own try block, so one malformed entry is
                        // logged and skipped while the rest still load.
                        try {
                            val id = userSnap.key ?: ""
                            val snapName = userSnap.child("name").getSafeString("Student")
                            val photoUrl = userSnap.child("profilePhotoUrl").getSafeString()
                            val isPremium = userSnap.child("packageActive").getSafeBoolean()  // Using packageActive for premium status
                            val isHidden = userSnap.child("isHiddenFromLeaderboard").getSafeBoolean()

                            // Hidden users are dropped before sorting, so ranks count only the
                            // users who are shown.
                            if (isHidden) continue

                            val statsSnap = userSnap.child("stats")

                            // Score paths are stats/monthlyScore/<year_month>,
                            // stats/yearlyScore/<year> and stats/totalCorrectAnswers for all time.
                            val score = when (selectedPeriod) {
                                "MONTHLY" -> statsSnap.child("monthlyScore").child(currentMonthKey).getSafeDouble()
                                "YEARLY" -> statsSnap.child("yearlyScore").child(currentYearKey).getSafeDouble()
                                else -> statsSnap.child("totalCorrectAnswers").getSafeDouble()
                            }

                            allUsers.add(LeaderboardUser(id, snapName, photoUrl, score, isPremium))
                        } catch (e: Exception) { e.printStackTrace() }
                    }

                    if (allUsers.size > 1) {
                        // The sort is stable, so users with equal scores keep the order in which
                        // the snapshot listed them.
                        allUsers.sortByDescending { it.totalScore }
                    }
                    updateUI()
                } else {
                    // Only the progress bar is hidden here. The podium, list and rank card keep
                    // whatever they showed before.
                    progressBar.visibility = View.GONE
                    Toast.makeText(this@LeaderboardActivity, "\u0995\u09cb\u09a8 \u09a4\u09a5\u09cd\u09af \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u09df\u09a8\u09bf", Toast.LENGTH_SHORT).show()
                }
            }
            override fun onCancelled(error: DatabaseError) {
                progressBar.visibility = View.GONE
                Toast.makeText(this@LeaderboardActivity, "Error: ${error.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Both branches set bold text, so only the colour differs between premium and other users.
     */
    private fun setPremiumName(user: LeaderboardUser, textView: TextView) {
        textView.text = user.name
        
        // Apply gold color for premium users in top 3
        if (user.isPremium) {
            textView.setTextColor(android.graphics.Color.parseColor("#D4AF37"))
            textView.setTypeface(null, android.graphics.Typeface.BOLD)
        } else {
            // Default color for non-premium
            textView.setTextColor(android.graphics.Color.WHITE)
            textView.setTypeface(null, android.graphics.Typeface.BOLD)
        }
    }

    private fun updateUI() {
        progressBar.visibility = View.GONE
        // Returning early leaves the podium, list and rank card unchanged when no user qualifies.
        if (allUsers.isEmpty()) return
        val myUid = FirebaseAuth.getInstance().currentUser?.uid

        // Rank 1
        if (allUsers.size >= 1) {
            val u = allUsers[0]
            setPremiumName(u, findViewById(R.id.tvName1))
            // toInt truncates, so a score of 87.9 is shown as "87 pts".
            findViewById<TextView>(R.id.tvScore1).text = "${u.totalScore.toInt()} pts"
            loadPhoto(u.photoUrl, findViewById(R.id.ivRank1))
        }
        // Rank 2
        if (allUsers.size >= 2) {
            val u = allUsers[1]
            setPremiumName(u, findViewById(R.id.tvName2))
            findViewById<TextView>(R.id.tvScore2).text = "${u.totalScore.toInt()} pts"
            loadPhoto(u.photoUrl, findViewById(R.id.ivRank2))
        }
        // Rank 3
        if (allUsers.size >= 3) {
            val u = allUsers[2]
            setPremiumName(u, findViewById(R.id.tvName3))
            findViewById<TextView>(R.id.tvScore3).text = "${u.totalScore.toInt()} pts"
            loadPhoto(u.photoUrl, findViewById(R.id.ivRank3))
        }

        // drop(3) yields the entries from index 3 onward, which the adapter numbers from rank 4.
        rvLeaderboard.adapter = LeaderboardAdapter(allUsers.drop(3))

        // The rank card is updated only while a user is signed in. An index of 4 is shown as rank
        // 5.
        if (myUid != null) {
            val myIndex = allUsers.indexOfFirst { it.id == myUid }
            if (myIndex != -1) {
                val me = allUsers[myIndex]
                findViewById<TextView>(R.id.tvMyRank).text = (myIndex + 1).toString()
                findViewById<TextView>(R.id.tvMyTotalScore).text = me.totalScore.toInt().toString()
                loadPhoto(me.photoUrl, findViewById(R.id.ivMyProfile))
            } else {
                findViewById<TextView>(R.id.tvMyRank).text = "--"
                findViewById<TextView>(R.id.tvMyTotalScore).text = "0"
                findViewById<ShapeableImageView>(R.id.ivMyProfile).setImageResource(R.drawable.ic_profile)
            }
        }
    }

    /**
     * The spinner stops after 1000 ms whether or not the fetch has finished by then.
     */
    private fun refreshData() {
        // Reload data
        fetchLeaderboardData()
        
        // Stop refresh animation after a short delay (since Firebase updates are async)
        Handler(Looper.getMainLooper()).postDelayed({
            swipeRefreshLayout.isRefreshing = false
        }, 1000)
    }

    /**
     * Glide.with(this) ties the request to this activity's lifecycle. Until the image arrives the
     * profile placeholder is shown, and DiskCacheStrategy.ALL caches both the source image and the
     * circle-cropped result.
     */
    private fun loadPhoto(url: String, imageView: ImageView) {
        // Skip loading once the activity is finishing
        if (isFinishing) return

        Glide.with(this)
            .load(url)
            .circleCrop()
            .placeholder(R.drawable.ic_profile)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(imageView)
    }
}
