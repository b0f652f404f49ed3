/*
 * Binds each RoutineItem to a routine card that shows its title and date. Taps on the card's two
 * buttons go back to the caller together with a number that says which button was tapped. The
 * listeners are set again on each bind, so they always carry the item for the current position.
 */
package com.velnonor.livemcq

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

// onClick type: 1 = open the full routine link, 2 = start the routine's exam
class RoutineAdapter(
    private val routineList: List<RoutineItem>,
    private val onClick: (RoutineItem, Int) -> Unit
) : RecyclerView.Adapter<RoutineAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvRoutineItemTitle: TextView = view.findViewById(R.id.tvRoutineItemTitle)
        val tvRoutineItemDate: TextView = view.findViewById(R.id.tvRoutineItemDate)
        val btnSeeAllRoutines: View = view.findViewById(R.id.btnSeeAllRoutines)
        val btnSeeRoutine: View = view.findViewById(R.id.btnSeeRoutine)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_routine_card, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = routineList[position]
        holder.tvRoutineItemTitle.text = item.title
        holder.tvRoutineItemDate.text = item.date
        // The all-routines button appears only when all_routine_link is non-empty. Visibility is
        // set on every bind so a recycled card never keeps the previous item's state.
        holder.btnSeeAllRoutines.visibility = if (item.all_routine_link.isNotEmpty()) View.VISIBLE else View.GONE
        holder.btnSeeAllRoutines.setOnClickListener { onClick(item, 1) }
        holder.btnSeeRoutine.setOnClickListener { onClick(item, 2) }
    }

    override fun getItemCount(): Int = routineList.size
}
