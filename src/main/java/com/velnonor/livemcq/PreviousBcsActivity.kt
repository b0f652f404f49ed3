/*
 * Lists categories from the previous_bcs_categories node in a two-column grid, newest first, and
 * opens StudyExamActivity filtered by the tapped category's name. A persistent listener rebuilds
 * the adapter on every change. When the node is empty it writes a default set of 37 categories,
 * and those writes trigger the listener again with data. The listener is kept in a field so
 * onDestroy can detach it.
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
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class PreviousBcsActivity : AppCompatActivity() {
    private lateinit var dbRef: DatabaseReference
    private var valueEventListener: ValueEventListener? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_previous_bcs)

        val rootLayout = findViewById<View>(R.id.mainPreviousBcs)
        // Pads the root for the system bars on the left, top and right, and sets the bottom
        // padding to 0.
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, 0)
            insets
        }

        val toolbar = findViewById<Toolbar>(R.id.toolbarPreviousBcs)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The toolbar's up arrow goes through the back dispatcher, so it acts like the system back
        // action.
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        val rv = findViewById<RecyclerView>(R.id.rvPreviousBcs)
        rv.layoutManager = GridLayoutManager(this, 2)
        
        dbRef = FirebaseDatabase.getInstance().getReference("previous_bcs_categories")
        
        valueEventListener = dbRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // A missing or empty node is seeded instead of drawn; the seeded values come back
                // through this same callback.
                if (!snapshot.exists()) {
                    seedData(dbRef)
                } else {
                    // A child with no key gets an empty id; name and icon are read from child
                    // fields.
                    val list = snapshot.children.map { ds ->
                        SubjectModel(
                            id = ds.key ?: "",
                            name = ds.child("name").getSafeString(),
                            icon = ds.child("icon").getSafeString()
                        )
                    }.toMutableList()
                    
                    // Sort by newest (descending)
                    if (list.size > 1) {
                        // The sort key is all digits in the name joined into one integer: "46তম
                        // বিসিএস" gives 46 and "10তম বিসিএস" gives 10, so 46 comes first. A name
                        // without digits scores 0 and sorts last.
                        list.sortByDescending { it.name.filter { char -> char.isDigit() }.toIntOrNull() ?: 0 }
                    }
                    
                    // A new adapter is set on every update; the tap passes the category name, not
                    // its id, as CATEGORY_FILTER.
                    rv.adapter = PreviousBcsAdapter(list) { subject ->
                        val intent = Intent(this@PreviousBcsActivity, StudyExamActivity::class.java)
                        intent.putExtra("CATEGORY_FILTER", subject.name)
                        startActivity(intent)
                    }
                }
            }
            override fun onCancelled(error: DatabaseError) {}
        })
    }

    /**
     * Writes 37 entries, years 46 down to 10, with ids "pbc_46" to "pbc_10"; each setValue is a
     * separate write, so the listener may fire more than once as they land.
     */
    private fun seedData(dbRef: DatabaseReference) {
        val years = ArrayList<SubjectModel>()
        for (y in 46 downTo 10) {
            val name = "${y}তম বিসিএস"
            years.add(SubjectModel(id = "pbc_$y", name = name, icon = "ic_bcs_logo_placeholder"))
        }
        years.forEach { dbRef.child(it.id).setValue(it) }
    }

    override fun onDestroy() {
        super.onDestroy()
        // dbRef is assigned in onCreate before the listener is added, so it is initialized here
        // whenever a listener exists to remove.
        valueEventListener?.let { dbRef.removeEventListener(it) }
    }
}
