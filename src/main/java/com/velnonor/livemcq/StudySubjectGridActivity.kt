/*
 * Shows a fixed two-column grid of eleven subjects and sends each tap either to the sub-category
 * screen or straight to the exam screen. Every tap first updates the streak, then checks the
 * subject name against three titles that have their own sub-category lists. Pull-to-refresh only
 * clears its spinner after a delay, and the list itself is built once in onCreate.
 */
package com.velnonor.livemcq

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class StudySubjectGridActivity : AppCompatActivity() {

    /**
     * lateinit: assigned in onCreate before the refresh listener is attached, which refreshData
     * relies on.
     */
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_study_subject_grid)

        val rootLayout = findViewById<View>(R.id.main)
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, 0)
            insets
        }

        val toolbar = findViewById<Toolbar>(R.id.toolbarSubjectGrid)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "\u09ac\u09bf\u09b7\u09af\u09bc\u09ad\u09bf\u09a4\u09cd\u09a4\u09bf\u0995 \u09aa\u09a1\u09bc\u09c1\u09a8"
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        // Eleven entries in two columns give six rows, with one cell in the last row; names must
        // match exactly for the sub-category check below.
        val subjects = listOf(
            StudyGridModel("বাংলা ব্যাকরণ ও সাহিত্য", "ic_premium_sub_bangla"),
            StudyGridModel("ইংরেজি ব্যাকরণ ও সাহিত্য", "ic_premium_sub_english"),
            StudyGridModel("গণিত", "ic_premium_sub_math"),
            StudyGridModel("\u09ac\u09be\u0982\u09b2\u09be\u09a6\u09c7\u09b6 \u09ac\u09bf\u09b7\u09af\u09bc\u09be\u09ac\u09b2\u09bf", "ic_premium_sub_bd"),
            StudyGridModel("\u0986\u09a8\u09cd\u09a4\u09b0\u09cd\u099c\u09be\u09a4\u09bf\u0995 \u09ac\u09bf\u09b7\u09af\u09bc\u09be\u09ac\u09b2\u09bf", "ic_premium_sub_intl"),
            StudyGridModel("কম্পিউটার ও তথ্যপ্রযুক্তি", "ic_premium_sub_computer"),
            StudyGridModel("সাধারণ বিজ্ঞান", "ic_premium_sub_science"),
            StudyGridModel("ভূগোল", "ic_premium_sub_geography"),
            StudyGridModel("নৈতিকতা, মূল্যবোধ ও সুশাসন", "ic_premium_sub_ethics"),
            StudyGridModel("মানসিক দক্ষতা", "ic_premium_sub_mental"),
            StudyGridModel("\u09b8\u09be\u09ae\u09cd\u09aa\u09cd\u09b0\u09a4\u09bf\u0995 \u09ac\u09bf\u09b7\u09af\u09bc\u09be\u09ac\u09b2\u09bf", "ic_premium_sub_current")
        )

        val rv = findViewById<RecyclerView>(R.id.rvSubjectGrid)
        rv.layoutManager = GridLayoutManager(this, 2)
        
        // Setup SwipeRefreshLayout
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setColorSchemeColors(androidx.core.content.ContextCompat.getColor(this, R.color.primaryColor))
        swipeRefreshLayout.setOnRefreshListener {
            refreshData()
        }
        
        // The three names must match the when branches in
        // StudySubCategoryGridActivity.loadHardcodedCategories, because no NODE_NAME extra is sent
        // and that screen falls back to its fixed lists keyed by PARENT_CATEGORY.
        rv.adapter = StudyGridAdapter(subjects) { subject ->
            // Update streak
            StreakManager.updateStreak()
            
            val subCategories = listOf("বাংলা ব্যাকরণ ও সাহিত্য", "ইংরেজি ব্যাকরণ ও সাহিত্য", "গণিত")
            if (subCategories.contains(subject.name)) {
                val intent = Intent(this, StudySubCategoryGridActivity::class.java)
                intent.putExtra("PARENT_CATEGORY", subject.name)
                startActivity(intent)
            } else {
                // All other subjects go straight to the exam list, filtered by the subject's
                // display name.
                val intent = Intent(this, StudyExamActivity::class.java)
                intent.putExtra("CATEGORY_FILTER", subject.name)
                startActivity(intent)
            }
        }
    }
    
    /**
     * Clears the refreshing indicator 1000 ms after a pull; posting to the main looper keeps the
     * view change on the UI thread, and no data is reloaded.
     */
    private fun refreshData() {
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
            swipeRefreshLayout.isRefreshing = false
        }, 1000)
    }
}
