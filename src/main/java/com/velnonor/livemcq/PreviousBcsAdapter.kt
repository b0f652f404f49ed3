/*
 * Lists SubjectModel entries by name and hands the tapped entry to onItemClick. The list passed in
 * is kept as given, and the adapter offers no way to replace it.
 */
package com.velnonor.livemcq

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class PreviousBcsAdapter(
    private val bcsList: List<SubjectModel>,
    private val onItemClick: (SubjectModel) -> Unit
) : RecyclerView.Adapter<PreviousBcsAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val cardBcsYear: View = view.findViewById(R.id.cardBcsYear)
        val tvBcsYearName: TextView = view.findViewById(R.id.tvBcsYearName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_previous_bcs, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bcs = bcsList[position]
        holder.tvBcsYearName.text = bcs.name
        // Only the card view is clickable. The listener is set again on every bind so that a
        // recycled holder reports its current entry.
        holder.cardBcsYear.setOnClickListener { onItemClick(bcs) }
    }

    override fun getItemCount(): Int = bcsList.size
}
