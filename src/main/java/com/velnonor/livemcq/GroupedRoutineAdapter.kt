/*
 * Builds one flat row list at construction, with each category name followed by its items.
 * getItemViewType tells the two kinds apart by runtime type (String is 0, anything else 1).
 * onCreateViewHolder builds a bold TextView in code for headers or inflates the routine card for
 * items. onBindViewHolder fills whichever holder it gets, and both the card's button and the whole
 * card send the item to onItemClick.
 */
package com.velnonor.livemcq

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

// A header row per routine category, followed by that category's routine cards
class GroupedRoutineAdapter(
    groups: List<Pair<String, List<RoutineItem>>>,
    private val onItemClick: (RoutineItem) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Each row is either a category name (String) or a RoutineItem
    private val rows: List<Any> = groups.flatMap { (category, items) -> listOf<Any>(category) + items }

    class HeaderViewHolder(val tvHeader: TextView) : RecyclerView.ViewHolder(tvHeader)

    class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvRoutineItemTitle: TextView = view.findViewById(R.id.tvRoutineItemTitle)
        val tvRoutineItemDate: TextView = view.findViewById(R.id.tvRoutineItemDate)
        val btnSeeAllRoutines: View = view.findViewById(R.id.btnSeeAllRoutines)
        val btnSeeRoutine: View = view.findViewById(R.id.btnSeeRoutine)
    }

    /**
     * Example: [("Math", [a, b]), ("English", [])] flattens to ["Math", a, b, "English"], giving
     * types 0, 1, 1, 0; an empty category still gets its header row.
     */
    override fun getItemViewType(position: Int): Int = if (rows[position] is String) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 0) {
            val tv = TextView(parent.context)
            tv.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // 16dp is converted to pixels, and the bottom gets half of it so a header sits closer
            // to its cards.
            val pad = (16 * parent.resources.displayMetrics.density).toInt()
            tv.setPadding(pad, pad, pad, pad / 2)
            tv.textSize = 18f
            tv.setTypeface(null, Typeface.BOLD)
            return HeaderViewHolder(tv)
        }
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_routine_card, parent, false)
        return ItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        if (holder is HeaderViewHolder) {
            holder.tvHeader.text = row as String
        } else if (holder is ItemViewHolder && row is RoutineItem) {
            holder.tvRoutineItemTitle.text = row.title
            holder.tvRoutineItemDate.text = row.date
            // This adapter always hides the all-routines button, unlike RoutineAdapter, which
            // shows it when a link exists.
            holder.btnSeeAllRoutines.visibility = View.GONE
            holder.btnSeeRoutine.setOnClickListener { onItemClick(row) }
            holder.itemView.setOnClickListener { onItemClick(row) }
        }
    }

    override fun getItemCount(): Int = rows.size
}
