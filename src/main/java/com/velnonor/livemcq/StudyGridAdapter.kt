/*
 * Shows a list of StudyGridModel entries as grid cards and fills each card's name, icon and click
 * handler when a row is bound. The icon is chosen in a fixed order. An image URL is loaded with
 * Glide on a white card. Otherwise a drawable found by the icon's name is shown on a light tint.
 * Otherwise the name's first letter is shown on a colour taken from a ten-entry palette. A tap
 * passes the bound model to the listener given at construction.
 */
package com.velnonor.livemcq

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView

class StudyGridAdapter(
    private val subjects: List<StudyGridModel>,
    private val clickListener: (StudyGridModel) -> Unit
) : RecyclerView.Adapter<StudyGridAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvSubjectNameGrid)
        val ivIcon: ImageView = view.findViewById(R.id.ivSubjectIconGrid)
        val tvLetter: TextView = view.findViewById(R.id.tvSubjectLetter)
        val cardIcon: MaterialCardView = view.findViewById(R.id.cardIconContainer)
        /**
         * The cast requires the root of item_study_subject_grid to be a MaterialCardView, or
         * creating the holder throws.
         */
        val card: MaterialCardView = view as MaterialCardView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_study_subject_grid, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = subjects.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val subject = subjects[position]
        holder.tvName.text = subject.name

        val context = holder.itemView.context
        
        // Look up a local drawable with the icon's name (0 if none)
        val iconResId = context.resources.getIdentifier(subject.icon, "drawable", context.packageName)

        com.bumptech.glide.Glide.with(context).clear(holder.ivIcon) // a pending load of the row's earlier icon
        if (subject.icon.startsWith("http")) {
            // Both views get their visibility set in every branch because holders are reused, and
            // a state left from another row's branch would otherwise stay.
            holder.ivIcon.visibility = View.VISIBLE
            holder.tvLetter.visibility = View.GONE
            
            com.bumptech.glide.Glide.with(context)
                .load(subject.icon)
                .into(holder.ivIcon)

            holder.cardIcon.setCardBackgroundColor(android.graphics.Color.WHITE)
        } else if (iconResId != 0 && subject.icon != "ic_premium_notes") {
            holder.ivIcon.visibility = View.VISIBLE
            holder.tvLetter.visibility = View.GONE
            holder.ivIcon.setImageResource(iconResId)
            holder.cardIcon.setCardBackgroundColor(android.graphics.Color.parseColor("#F0F4FF"))
        } else {
            // Letter fallback
            holder.ivIcon.visibility = View.GONE
            holder.tvLetter.visibility = View.VISIBLE
            // For example, "Biology" gives "B", and an empty name gives "N".
            val firstLetter = if (subject.name.isNotEmpty()) subject.name.trim().take(1).uppercase() else "N"
            holder.tvLetter.text = firstLetter
            
            // Background color picked from the name's hash
            val vibrantColors = arrayOf("#E91E63", "#9C27B0", "#673AB7", "#3F51B5", "#2196F3", "#009688", "#4CAF50", "#FF9800", "#FF5722", "#795548")
            // The same name always hashes to the same value, so a subject keeps its colour across
            // binds, and the index falls between 0 and 9.
            val colorIndex = Math.abs(subject.name.hashCode()) % vibrantColors.size
            holder.cardIcon.setCardBackgroundColor(android.graphics.Color.parseColor(vibrantColors[colorIndex]))
        }

        // The listener is set again on each bind so that the lambda captures the subject now in
        // this recycled card.
        holder.card.setOnClickListener {
            clickListener(subject)
        }
    }
}
