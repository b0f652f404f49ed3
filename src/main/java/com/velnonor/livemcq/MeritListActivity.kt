/*
 * Shows a ranked merit list for the exam named by the EXAM_NAME extra, with pass or fail per
 * student judged against a mark derived from the TOTAL_QUESTIONS extra. onCreate first wires the
 * toolbar and the RecyclerView, giving the adapter the same meritList it fills later. It then
 * reads exam_results/{examName} once. The listener rebuilds the list, sorts it and notifies the
 * adapter, and both success and failure hide the progress bar. MeritAdapter only reads the list
 * and the cut mark it was given.
 */
package com.velnonor.livemcq

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class MeritListActivity : AppCompatActivity() {

    /**
     * The activity owns this list and shares it by reference with MeritAdapter, which is why
     * refilling it and calling notifyDataSetChanged updates the screen.
     */
    private val meritList = mutableListOf<MeritModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_merit_list)

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // A missing extra becomes empty, and the check below turns that into an early exit before
        // any database read.
        val examName = intent.getStringExtra("EXAM_NAME") ?: ""
        // Pass mark is 40% of the question count
        val cutMark = intent.getIntExtra("TOTAL_QUESTIONS", 0) * 0.4

        val toolbar = findViewById<Toolbar>(R.id.toolbarMerit)
        setSupportActionBar(toolbar)
        supportActionBar?.title = "মেধা তালিকা: $examName"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The toolbar's up arrow goes through the back dispatcher, so it acts like the system Back
        // action.
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        val rvMerit = findViewById<RecyclerView>(R.id.rvMerit)
        rvMerit.layoutManager = LinearLayoutManager(this)
        // With TOTAL_QUESTIONS 50 the cut mark is 20.0; without the extra it is 0.0, so any score
        // of zero or more shows as a pass.
        val adapter = MeritAdapter(meritList, cutMark)
        rvMerit.adapter = adapter

        if (examName.isEmpty()) {
            progressBar.visibility = View.GONE
            Toast.makeText(this, "ডেটা পাওয়া যায়নি", Toast.LENGTH_SHORT).show()
            return
        }

        FirebaseDatabase.getInstance().getReference("exam_results").child(examName)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // The list is cleared first so that it holds only this read's children.
                    meritList.clear()
                    for (c in snapshot.children) {
                        // Each child's key becomes the row key, and name, correct, wrong and score
                        // come from that child's own fields.
                        meritList.add(MeritModel(c.key ?: "", c.child("name").getSafeString("Student"), c.child("correct").getSafeInt(), c.child("wrong").getSafeInt(), c.child("score").getSafeDouble()))
                    }
                    // sortByDescending is stable, so students with equal scores keep the order in
                    // which the snapshot listed them.
                    meritList.sortByDescending { it.score }
                    adapter.notifyDataSetChanged()
                    progressBar.visibility = View.GONE
                    if (meritList.isEmpty()) Toast.makeText(this@MeritListActivity, "এখনো কেউ পরীক্ষা দেয়নি", Toast.LENGTH_SHORT).show()
                }
                override fun onCancelled(error: DatabaseError) {
                    progressBar.visibility = View.GONE
                    Toast.makeText(this@MeritListActivity, "ডাটা লোড করতে সমস্যা হয়েছে", Toast.LENGTH_SHORT).show()
                }
            })
    }

    private class MeritAdapter(private val list: List<MeritModel>, private val cutMark: Double) :
        RecyclerView.Adapter<MeritAdapter.ViewHolder>() {

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvRank: TextView = view.findViewById(R.id.tvRank)
            val tvName: TextView = view.findViewById(R.id.tvName)
            val tvCorrect: TextView = view.findViewById(R.id.tvCorrect)
            val tvWrong: TextView = view.findViewById(R.id.tvWrong)
            val tvScore: TextView = view.findViewById(R.id.tvScore)
            val tvPassStatus: TextView = view.findViewById(R.id.tvPassStatus)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_merit_row, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val m = list[position]
            // The rank is the position plus one, so tied scores still get distinct consecutive
            // ranks: two equal scores at positions 2 and 3 show as 3 and 4.
            holder.tvRank.text = "${position + 1}"
            holder.tvName.text = m.name
            holder.tvCorrect.text = "সঠিক: ${m.correct}"
            holder.tvWrong.text = "ভুল: ${m.wrong}"
            // Two decimals in the default locale, so 17.5 shows as 17.50.
            holder.tvScore.text = String.format("%.2f", m.score)
            holder.tvPassStatus.text = if (m.score >= cutMark) "পাস" else "ফেল"
        }

        override fun getItemCount(): Int = list.size
    }
}
