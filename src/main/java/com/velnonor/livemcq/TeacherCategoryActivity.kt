/*
 * Shows teacher-job categories from the "teacher_categories" node and opens
 * TeacherSubCategoryActivity with the tapped category's name. onCreate sets an adapter on the
 * empty categoryList, then fetchCategories registers one ValueEventListener, and every snapshot
 * replaces that adapter. If the node is missing, has no children or still has a "t1" child, the
 * whole node is overwritten with two default categories, which are shown at once. Pull-to-refresh
 * re-registers the listener, and onDestroy removes it.
 */
package com.velnonor.livemcq

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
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
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class TeacherCategoryActivity : AppCompatActivity() {

    /**
     * All reads and the seeding overwrite in the else branch use this one reference.
     */
    private val dbRef = FirebaseDatabase.getInstance().getReference("teacher_categories")
    /**
     * Only used for the initial adapter in onCreate; later snapshots build their own lists.
     */
    private val categoryList = mutableListOf<SubjectModel>()
    private lateinit var rvCategories: RecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Kept so fetchCategories and onDestroy can detach the exact listener that was added.
     */
    private var valueEventListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_teacher_category)

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainTeacherCategory)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Bottom inset is set to 0, so only the left, top and right system bars pad the root
            // view.
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, 0)
            insets
        }

        val toolbar: Toolbar = findViewById(R.id.toolbarTeacher)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.cat_teacher_jobs)
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        rvCategories = findViewById(R.id.rvTeacherCategories)
        rvCategories.layoutManager = LinearLayoutManager(this)
        
        // ১. 🔥 প্রাথমিক (খালি) অ্যাডাপ্টার ও ক্লিক লিসেনার সেট করা
        rvCategories.adapter = SubjectAdapter(categoryList) { subject ->
            val intent = Intent(this, TeacherSubCategoryActivity::class.java)
            intent.putExtra("PARENT_CATEGORY_NAME", subject.name)
            startActivity(intent)
        }

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.primaryColor))
        swipeRefreshLayout.setOnRefreshListener { refreshData() }

        fetchCategories()
    }

    private fun refreshData() {
        fetchCategories()
        // The spinner is hidden after a fixed 1000 ms, independent of when the re-registered
        // listener delivers data.
        Handler(Looper.getMainLooper()).postDelayed({ swipeRefreshLayout.isRefreshing = false }, 1000)
    }

    private fun fetchCategories() {
        // The old listener is detached first so that a refresh leaves exactly one listener on the
        // node.
        valueEventListener?.let { dbRef.removeEventListener(it) }

        valueEventListener = dbRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Any of three cases sends control to the seeding branch: no data, a child keyed
                // t1, or a node with no children. For example, children t1 and t2 fail the
                // hasChild test, while tc1 and tc2 pass and are listed.
                if (snapshot.exists() && !snapshot.hasChild("t1") && snapshot.childrenCount != 0L) {
                    val list = mutableListOf<SubjectModel>()
                    for (data in snapshot.children) {
                        // The positional arguments map to id, name and icon, and the child key
                        // becomes the id.
                        list.add(SubjectModel(data.key ?: "", data.child("name").getSafeString(), data.child("icon").getSafeString()))
                    }
                    // ২. 🔥 নতুন ডেটা দিয়ে অ্যাডাপ্টার সেট করা
                    rvCategories.adapter = SubjectAdapter(list) { subject ->
                        val intent = Intent(this@TeacherCategoryActivity, TeacherSubCategoryActivity::class.java)
                        intent.putExtra("PARENT_CATEGORY_NAME", subject.name)
                        startActivity(intent)
                    }
                } else {
                    val sampleCats = listOf(
                        SubjectModel("tc1", "NTRCA শিক্ষক নিবন্ধন", "ic_home_teacher"),
                        SubjectModel("tc2", "প্রাথমিক শিক্ষক নিয়োগ", "ic_home_teacher")
                    )
                    // setValue on the node replaces every existing child with a map keyed by id.
                    // Afterwards only tc1 and tc2 remain and any t1 entry is gone, so the next
                    // snapshot passes the check above.
                    dbRef.setValue(sampleCats.associateBy { it.id })
                    
                    // ৩. 🔥 ডিফল্ট ক্যাটাগরি দিয়ে অ্যাডাপ্টার সেট করা
                    rvCategories.adapter = SubjectAdapter(sampleCats) { subject ->
                        val intent = Intent(this@TeacherCategoryActivity, TeacherSubCategoryActivity::class.java)
                        intent.putExtra("PARENT_CATEGORY_NAME", subject.name)
                        startActivity(intent)
                    }
                }
            }
            // Errors only show a toast, and whatever adapter is already set stays in place.
            override fun onCancelled(error: DatabaseError) { Toast.makeText(this@TeacherCategoryActivity, getString(R.string.error_loading), Toast.LENGTH_SHORT).show() }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the listener here stops snapshots from reaching a destroyed activity and its
        // views.
        valueEventListener?.let { dbRef.removeEventListener(it) }
    }
}
