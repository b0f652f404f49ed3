/*
 * Builds the routine list from one snapshot, hides the progress bar and installs a new
 * RoutineAdapter. Its click callback either opens the routine link or starts that routine's exam.
 */
package com.velnonor.livemcq

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class RoutineListener(
    private val pb: ProgressBar,
    private val category: String,
    private val routineActivity: RoutineActivity,
    private val tvNo: TextView,
    private val rv: RecyclerView
) : ValueEventListener {

    override fun onDataChange(snapshot: DataSnapshot) {
        pb.visibility = View.GONE
        val list = mutableListOf<RoutineItem>()

        // For "All" the snapshot holds groups, each with an items child, so the loop goes two
        // levels deep; for any other category the snapshot's children are the items themselves.
        if (category == "All") {
            for (postSnapshot in snapshot.children) {
                val itemsSnapshot = postSnapshot.child("items")
                for (itemSnapshot in itemsSnapshot.children) {
                    routineActivity.parseItem(itemSnapshot)?.let { list.add(it) }
                }
            }
        } else {
            if (snapshot.hasChildren()) {
                for (itemSnapshot in snapshot.children) {
                    routineActivity.parseItem(itemSnapshot)?.let { list.add(it) }
                }
            }
        }

        if (list.isEmpty()) {
            tvNo.visibility = View.VISIBLE
            // An empty adapter with a no-op callback replaces any list shown before.
            rv.adapter = RoutineAdapter(emptyList()) { _, _ -> }
        } else {
            tvNo.visibility = View.GONE
            // Items appear in descending id order. Click type 1 opens all_routine_link, type 2
            // starts the exam, and any other type does nothing.
            rv.adapter = RoutineAdapter(list.sortedByDescending { it.id }) { item, type ->
                when (type) {
                    1 -> routineActivity.openLink(item.all_routine_link)
                    2 -> routineActivity.startExamByRoutine(item)
                }
            }
        }
    }

    override fun onCancelled(error: DatabaseError) {
        pb.visibility = View.GONE
    }
}
