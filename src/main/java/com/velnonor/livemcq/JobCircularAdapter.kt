/*
 * Binds each circular to a row that shows its title and, when it has a positive timestamp, its
 * formatted date. Row taps are passed to the callback given by the caller.
 */
package com.velnonor.livemcq

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class JobCircularAdapter(
    private val circularList: List<JobCircular>,
    private val onCircularClicked: (JobCircular) -> Unit
) : RecyclerView.Adapter<JobCircularAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvCircularTitle: TextView = view.findViewById(R.id.tvCircularTitle)
        val tvCircularDate: TextView = view.findViewById(R.id.tvCircularDate)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_job_circular, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val circular = circularList[position]
        holder.tvCircularTitle.text = circular.title ?: "শিরোনামহীন বিজ্ঞপ্তি"

        val ts = circular.timestamp
        // The timestamp is read as epoch milliseconds and formatted as day, short month, year and
        // 12-hour time with AM/PM, in the device locale and time zone. Null, zero or negative
        // hides the date. Both branches set visibility because holders are recycled.
        if (ts != null && ts > 0) {
            val date = Date(ts)
            val sdf = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault())
            holder.tvCircularDate.text = sdf.format(date)
            holder.tvCircularDate.visibility = View.VISIBLE
        } else {
            holder.tvCircularDate.visibility = View.GONE
        }

        // Setting the listener on every bind ties the tap to this position's circular, not the one
        // the recycled holder showed before.
        holder.itemView.setOnClickListener {
            onCircularClicked(circular)
        }
    }

    override fun getItemCount(): Int = circularList.size
}
