/*
 * Shows a two-column grid of sub-categories under a parent subject and opens the exam screen
 * filtered by the tapped one. onCreate reads the parent title and an optional node name from the
 * launching intent, then builds the toolbar and the grid. It then fills the shared categories
 * list, either from a single database read of that node or from fixed lists keyed by the parent
 * title. Both loaders clear and refill the same list and then notify the adapter, so the adapter
 * must be created before either one runs.
 */
package com.velnonor.livemcq

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class StudySubCategoryGridActivity : AppCompatActivity() {

    /**
     * Backing list handed to the adapter once in onCreate; both loaders clear and refill it in
     * place instead of replacing it, then call notifyDataSetChanged.
     */
    private val categories = mutableListOf<StudyGridModel>()
    private lateinit var adapter: StudyGridAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_study_subject_grid)

        val rootLayout = findViewById<View>(R.id.main)
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Pads left, top and right by the system bar sizes but sets the bottom to 0, so
            // content can run under the navigation bar; returning insets passes them on to child
            // views.
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, 0)
            insets
        }

        // When no parent title is passed, this default becomes the title, and it matches no branch
        // in loadHardcodedCategories, so without a node name the grid stays empty.
        val parentCategory = intent.getStringExtra("PARENT_CATEGORY") ?: "সাব-ক্যাটাগরি"
        val nodeName = intent.getStringExtra("NODE_NAME") // Firebase node name

        val toolbar = findViewById<Toolbar>(R.id.toolbarSubjectGrid)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = parentCategory
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        val rv = findViewById<RecyclerView>(R.id.rvSubjectGrid)
        rv.layoutManager = GridLayoutManager(this, 2)

        adapter = StudyGridAdapter(categories) { subject ->
            val intent = Intent(this, StudyExamActivity::class.java)
            intent.putExtra("CATEGORY_FILTER", subject.name)
            startActivity(intent)
        }
        rv.adapter = adapter

        // A null or empty node name takes the fallback path; only a non-empty one starts a
        // database read.
        if (!nodeName.isNullOrEmpty()) {
            fetchCategoriesFromFirebase(nodeName)
        } else {
            // Fallback when no node name is provided
            loadHardcodedCategories(parentCategory)
        }
    }

    private fun fetchCategoriesFromFirebase(nodeName: String) {
        val progressBar = android.widget.ProgressBar(this)
        progressBar.layoutParams = android.widget.FrameLayout.LayoutParams(
            android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
            android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
            android.view.Gravity.CENTER
        )
        // Add progress bar to the main layout
        val rootLayout = findViewById<View>(R.id.main).let { if (it is android.widget.FrameLayout) it else (window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as? android.widget.FrameLayout) }
        // The spinner is added only when the root, or the first child of the content frame, is a
        // FrameLayout; otherwise it is never shown, and the later removeView calls find no parent
        // and do nothing.
        rootLayout?.addView(progressBar)

        val db = FirebaseDatabase.getInstance()
        db.getReference(nodeName)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // Remove progress bar
                    val parent = progressBar.parent as? android.view.ViewGroup
                    parent?.removeView(progressBar)

                    // Cleared before the existence check, so a missing node leaves an empty grid
                    // rather than old entries.
                    categories.clear()
                    if (snapshot.exists()) {
                        for (child in snapshot.children) {
                            val name = child.child("name").getSafeString()
                            val icon = child.child("icon").getSafeString().trim()

                            // Example: a child with name "X" and icon "  " trims to an empty icon
                            // and is added with ic_premium_notes, while a child with an empty name
                            // is skipped.
                            if (name.isNotEmpty()) {
                                // Use the icon from Firebase, falling back to ic_premium_notes
                                categories.add(StudyGridModel(name, icon.ifEmpty { "ic_premium_notes" }))
                            }
                        }
                    }
                    adapter.notifyDataSetChanged()
                }

                // On failure the list is left as it was, and only a short error toast is shown.
                override fun onCancelled(error: DatabaseError) {
                    val parent = progressBar.parent as? android.view.ViewGroup
                    parent?.removeView(progressBar)
                    Toast.makeText(this@StudySubCategoryGridActivity, getString(R.string.error_loading), Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Only the three parent titles matched below produce entries; any other title leaves the list
     * empty after the clear, and the adapter is still notified.
     */
    private fun loadHardcodedCategories(parentCategory: String) {
        categories.clear()
        when (parentCategory) {
            "বাংলা ব্যাকরণ ও সাহিত্য" -> {
                categories.add(StudyGridModel("বাংলা সাহিত্য", "ic_premium_sub_sahitya"))
                categories.add(StudyGridModel("বাংলা ব্যাকরণ", "ic_premium_sub_byakoron"))
            }
            "গণিত" -> {
                categories.add(StudyGridModel("পাটিগণিত", "ic_premium_sub_arithmetic"))
                categories.add(StudyGridModel("বীজগণিত", "ic_premium_sub_algebra"))
                categories.add(StudyGridModel("জ্যামিতি", "ic_premium_sub_geometry"))
            }
            "ইংরেজি ব্যাকরণ ও সাহিত্য" -> {
                categories.add(StudyGridModel("ইংরেজি সাহিত্য", "ic_premium_sub_eng_literature"))
                categories.add(StudyGridModel("ইংরেজি ব্যাকরণ", "ic_premium_sub_eng_grammar"))
            }
        }
        adapter.notifyDataSetChanged()
    }
}
