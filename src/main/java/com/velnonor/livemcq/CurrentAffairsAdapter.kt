/*
 * Binds each CurrentAffairsMonth to a row with its short month, name and subtitle, and opens
 * StudyExamActivity when a row is tapped. The months list is kept by reference, not copied: the
 * owning screen mutates it and then calls notifyDataSetChanged, so positions index its current
 * contents.
 */
package com.velnonor.livemcq

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class CurrentAffairsAdapter(
    private val context: Context,
    private val months: List<CurrentAffairsMonth>
) : RecyclerView.Adapter<CurrentAffairsAdapter.ViewHolder>() {

    /**
     * Finds the three text views once per inflated row, so rebinding skips the lookups.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvMonthShort: TextView = view.findViewById(R.id.tvMonthShort)
        val tvMonthTitle: TextView = view.findViewById(R.id.tvMonthTitle)
        val tvMonthSubtitle: TextView = view.findViewById(R.id.tvMonthSubtitle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_current_affairs_month, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val month = months[position]
        holder.tvMonthShort.text = month.shortMonth
        holder.tvMonthTitle.text = month.name
        holder.tvMonthSubtitle.text = month.subtitle

        // Set again on every bind so a recycled row opens the month it now shows; the month name
        // goes out as "CATEGORY_FILTER".
        holder.itemView.setOnClickListener {
            val intent = Intent(context, StudyExamActivity::class.java)
            intent.putExtra("CATEGORY_FILTER", month.name)
            context.startActivity(intent)
        }
    }

    override fun getItemCount(): Int = months.size
}
