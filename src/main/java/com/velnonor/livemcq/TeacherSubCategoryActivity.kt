/*
 * Shows the sub-categories stored under one parent category in Firebase Realtime Database and
 * opens FreeExamActivity filtered by whichever one is tapped. The parent name comes from the
 * launching intent and picks the database path. A live value listener rebuilds the list adapter on
 * every change to that path. If the path is empty, two known parent names get a built-in default
 * list written back to the database. The listener is held in a field so a re-fetch or onDestroy
 * can detach it.
 */
package com.velnonor.livemcq

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class TeacherSubCategoryActivity : AppCompatActivity() {

    private lateinit var rvCategories: RecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Empty list for the first adapter, so the screen shows nothing until a snapshot arrives;
     * snapshots install new adapters rather than filling this list.
     */
    private val categoryList = mutableListOf<SubjectModel>()
    private var parentCategoryName: String = ""
    /**
     * Kept so the same listener can be removed before re-registering and in onDestroy.
     */
    private var valueEventListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_teacher_sub_category)

        // A missing extra becomes an empty name, which leaves the default title and skips every
        // fetch.
        parentCategoryName = intent.getStringExtra("PARENT_CATEGORY_NAME") ?: ""

        val mainView = findViewById<android.view.View>(R.id.mainTeacherSubCategory)
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(mainView) { v, windowInsets ->
            val systemBars = windowInsets.getInsets(androidx.core.view.WindowInsetsCompat.Type.systemBars())
            // Bottom padding stays 0, so only the top and sides clear the system bars.
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, 0)
            windowInsets
        }

        val toolbar = findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbarTeacherSub)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            val title = if (parentCategoryName.isEmpty()) getString(R.string.cat_teacher_jobs) else parentCategoryName
            setTitle(title)
        }
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        rvCategories = findViewById(R.id.rvTeacherSubCategories)
        rvCategories.layoutManager = LinearLayoutManager(this)
        
        rvCategories.adapter = SubjectAdapter(categoryList) { category ->
            val intent = Intent(this, FreeExamActivity::class.java)
            intent.putExtra("CATEGORY_FILTER", category.name)
            startActivity(intent)
        }

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.primaryColor))
        swipeRefreshLayout.setOnRefreshListener { refreshData() }

        // With no parent name there is no path to read, so the list stays empty.
        if (parentCategoryName.isNotEmpty()) {
            fetchCategories()
        }
    }

    private fun refreshData() {
        if (parentCategoryName.isNotEmpty()) {
            fetchCategories()
        }
        // Hides the spinner after a fixed 1000 ms, whether or not new data has arrived by then.
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
            swipeRefreshLayout.isRefreshing = false
        }, 1000)
    }

    /**
     * Listens on teacher_sub_categories/<parent name>; the callback runs once for the current
     * value and again on each later change.
     */
    private fun fetchCategories() {
        val dbRef = FirebaseDatabase.getInstance().getReference("teacher_sub_categories").child(parentCategoryName)
        
        // অ্যাক্টিভিটি বা ফ্র্যাগমেন্ট পুরোনো লিসেনার যেন ধরে না থাকে, তাই রিমুভ করে নতুন করে নেওয়া
        valueEventListener?.let { dbRef.removeEventListener(it) }
        
        // addValueEventListener returns the listener it was given, so the field holds exactly what
        // must later be removed.
        valueEventListener = dbRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val exists = snapshot.exists()
                val count = snapshot.childrenCount

                // A missing node and a node with zero children are both treated as empty and take
                // the seeding path.
                if (!exists || count == 0L) {
                    var defaults = listOf<SubjectModel>()
                    
                    if (parentCategoryName == "NTRCA শিক্ষক নিবন্ধন") {
                        defaults = listOf(
                            SubjectModel("tsc1", "NTRCA প্রিলিমিনারি", "ic_home_teacher"),
                            SubjectModel("tsc2", "NTRCA প্রতিষ্ঠান প্রধান ও সহকারী প্রধান", "ic_home_teacher"),
                            SubjectModel("tsc3", "NTRCA \u09ac\u09bf\u09b7\u09df\u09ad\u09bf\u09a4\u09cd\u09a4\u09bf\u0995", "ic_home_subject_wise")
                        )
                    } else if (parentCategoryName == "\u09aa\u09cd\u09b0\u09be\u09a5\u09ae\u09bf\u0995 \u09b6\u09bf\u0995\u09cd\u09b7\u0995 \u09a8\u09bf\u09af\u09bc\u09cb\u0997") {
                        defaults = listOf(
                            SubjectModel("tsc4", "প্রাথমিক সহকারী শিক্ষক", "ic_home_teacher"),
                            SubjectModel("tsc5", "প্রাথমিক প্রধান শিক্ষক", "ic_home_teacher"),
                            SubjectModel("tsc6", "প্রাথমিক শিক্ষা DPE", "ic_home_job_solution")
                        )
                    }

                    // Parent names with no defaults fall through and leave the current adapter as
                    // it is.
                    if (defaults.isNotEmpty()) {
                        // ডাটাবেসে সেভ করে দেওয়া জেন প্যারেন্ট এর সাব-ক্যাটাগরি নিশ্চিত হয়
                        dbRef.setValue(defaults.associateBy { it.id })
                        
                        rvCategories.adapter = SubjectAdapter(defaults) { category ->
                            val intent = Intent(this@TeacherSubCategoryActivity, FreeExamActivity::class.java)
                            intent.putExtra("CATEGORY_FILTER", category.name)
                            startActivity(intent)
                        }
                    }
                    // Skips parsing, since an empty snapshot has no children to read.
                    return
                }

                val list = mutableListOf<SubjectModel>()
                for (catSnapshot in snapshot.children) {
                    // A child with no key gets an empty id instead of null.
                    val id = catSnapshot.key ?: ""
                    val name = catSnapshot.child("name").getSafeString()
                    val icon = catSnapshot.child("icon").getSafeString()
                    list.add(SubjectModel(id, name, icon))
                }
                
                // Each change installs a new adapter built from the parsed list, replacing
                // whatever was shown before.
                rvCategories.adapter = SubjectAdapter(list) { category ->
                    val intent = Intent(this@TeacherSubCategoryActivity, FreeExamActivity::class.java)
                    intent.putExtra("CATEGORY_FILTER", category.name)
                    startActivity(intent)
                }
            }

            // A read that is denied or cancelled only shows a short error toast and leaves the
            // current list on screen.
            override fun onCancelled(error: DatabaseError) { Toast.makeText(this@TeacherSubCategoryActivity, getString(R.string.error_loading), Toast.LENGTH_SHORT).show() }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Builds the same path as fetchCategories so that removeEventListener targets the node the
        // listener was added to.
        val dbRef = FirebaseDatabase.getInstance().getReference("teacher_sub_categories").child(parentCategoryName)
        valueEventListener?.let { dbRef.removeEventListener(it) }
    }
}
