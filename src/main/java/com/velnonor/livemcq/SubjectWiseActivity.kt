/*
 * Lists exam subjects read live from the Realtime Database "subjects" node and opens an exam
 * screen for the tapped one. onCreate wires the views and calls fetchSubjects, which keeps a
 * single ValueEventListener in valueEventListener. Each snapshot rebuilds the whole list and sets
 * a fresh adapter. Pull-to-refresh re-registers that listener, and onDestroy detaches it. When the
 * node has no data it is seeded with eight default subjects instead of being shown as an empty
 * list.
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

class SubjectWiseActivity : AppCompatActivity() {
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * The path is fixed, and both the reads and the seeding writes go through this one reference.
     */
    private val dbRef = FirebaseDatabase.getInstance().getReference("subjects")
    /**
     * Held so the same listener object can be detached before re-registering and again in
     * onDestroy; it stays null until the first fetch.
     */
    private var valueEventListener: ValueEventListener? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_subject_wise)

        // ১. এজ-টু-এজ স্ক্রিন সেফটি প্যাডিং
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Bottom padding is forced to 0, so only the left, top and right system bars inset the
            // layout.
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, 0)
            insets
        }

        // ২. ⚠️ টুলবার এবং ব্যাক বাটন সেটআপ
        val toolbar: Toolbar = findViewById(R.id.toolbarSubject)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.cat_subject_wise)
        
        // The navigation icon goes through the back dispatcher, so it acts like the system back
        // action.
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        // ৩. RecyclerView সেটআপ
        val rvSubjects: RecyclerView = findViewById(R.id.rvSubjects)
        rvSubjects.layoutManager = LinearLayoutManager(this)

        // ৪. SwipeRefreshLayout সেটআপ
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.primaryColor))
        swipeRefreshLayout.setOnRefreshListener {
            refreshData()
        }

        fetchSubjects()
    }

    private fun fetchSubjects() {
        // Looked up again here because the view is not kept in a field; the click callback below
        // captures this local.
        val rvSubjects: RecyclerView = findViewById(R.id.rvSubjects)
        
        // ৪. 🚀 Firebase এর 'subjects' পাথ
        valueEventListener?.let { dbRef.removeEventListener(it) }
        valueEventListener = dbRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // exists() is false when the node holds no data, and that case goes to the seeding
                // branch instead of showing an empty list.
                if (snapshot.exists()) {
                    val list = mutableListOf<SubjectModel>()
                    
                    // Each child key becomes the id, and name and icon are read from child fields
                    // of the same names.
                    for (data in snapshot.children) {
                        // SubjectModel ডাটা পার্সার
                        val subject = SubjectModel(
                            id = data.key ?: "",
                            name = data.child("name").getSafeString(),
                            icon = data.child("icon").getSafeString()
                        )
                        list.add(subject)
                    }

                    // ৫. 🚀 ইন্টেন্ট চেক করে স্মার্ট ক্লিক লিসেনার সেট করা
                    val isStudy = intent.getBooleanExtra("IS_STUDY_SECTION", false)

                    // A new adapter is set for each snapshot, so any change under subjects
                    // replaces the whole displayed list.
                    rvSubjects.adapter = SubjectAdapter(list) { subject ->
                        // ইউজার যে বিভাগ থেকে আসবে সেই অনুযায়ী প্রপার এক্সাম স্ক্রিনে নিয়ে যাবে
                        val targetClass = if (isStudy) {
                            StudyExamActivity::class.java // পড়াশোনা সেকশন থেকে আসলে স্টাডি এক্সাম
                        } else {
                            FreeExamActivity::class.java // পরীক্ষা সেকশন থেকে আসলে ফ্রি এক্সাম
                        }
                        
                        val intent = Intent(this@SubjectWiseActivity, targetClass)
                        // Only the subject name is passed, not its id, so the target screen
                        // receives the display name as its filter.
                        intent.putExtra("CATEGORY_FILTER", subject.name)
                        startActivity(intent)
                    }
                } else {
                    val sampleSubjects = listOf(
                        SubjectModel("sub1", "বাংলা ব্যাকরণ ও সাহিত্য", "ic_sub_bangla"),
                        SubjectModel("sub2", "ইংরেজি ব্যাকরণ", "ic_sub_english"),
                        SubjectModel("sub3", "গণিত", "ic_sub_math"),
                        SubjectModel("sub4", "বাংলাদেশ বিষয়াবলি", "ic_sub_bd"),
                        SubjectModel("sub5", "আন্তর্জাতিক বিষয়াবলি", "ic_sub_intl"),
                        SubjectModel("sub6", "বিজ্ঞান ও ভূগোল", "ic_sub_sci_geo"),
                        SubjectModel("sub7", "কম্পিউটার ও তথ্যপ্রযুক্তি", "ic_sub_computer"),
                        SubjectModel("sub8", "সাম্প্রতিক বিষয়াবলি", "ic_sub_current")
                    )
                    // Each sample is written under its own id, for example sub3 at subjects/sub3.
                    // No adapter is set here; the list appears once the listener reports the
                    // written data.
                    sampleSubjects.forEach { dbRef.child(it.id).setValue(it) }
                }
            }

            override fun onCancelled(error: DatabaseError) {
                // Only a toast is shown, and the current adapter and list stay as they were.
                Toast.makeText(this@SubjectWiseActivity, getString(R.string.error_loading), Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun refreshData() {
        fetchSubjects()
        // The spinner is cleared after a fixed 1000 ms, whether or not a new snapshot has arrived
        // by then.
        Handler(Looper.getMainLooper()).postDelayed({
            swipeRefreshLayout.isRefreshing = false
        }, 1000)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Without this the listener would keep firing and holding on to this activity after it is
        // destroyed.
        valueEventListener?.let { dbRef.removeEventListener(it) }
    }
}
