/*
 * Binds a list of subjects into card rows, each showing a name and an icon resolved by drawable
 * name at bind time, and passes the tapped subject to the caller's callback. A few fixed names
 * override the model's icon, and every other name uses the icon name stored in the model.
 */
package com.velnonor.livemcq

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.card.MaterialCardView

class SubjectAdapter(
    private val subjects: List<SubjectModel>,
    private val clickListener: (SubjectModel) -> Unit
) : RecyclerView.Adapter<SubjectAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvSubjectName)
        val ivIcon: ImageView = view.findViewById(R.id.ivSubjectIcon)
        /**
         * Casts the row root itself, so the root of item_subject must be a MaterialCardView or
         * creating the holder throws.
         */
        val card: MaterialCardView = view as MaterialCardView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_subject, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = subjects.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val subject = subjects[position]
        holder.tvName.text = subject.name
        
        val context = holder.itemView.context
        
        // Some subject names map to fixed icons; the rest use the model's icon
        val trimmedName = subject.name.trim()
        val finalIconName = when (trimmedName) {
            "Basic Computer Knowledge" -> "ic_sub_computer"
            "জ্যামিতি" -> "ic_sub_geometry"
            "বীজগণিত" -> "ic_sub_algebra"
            "General Mathematics & Quantitative Skills" -> "ic_sub_general_math"
            "পাটিগণিত" -> "ic_sub_arithmetic"
            "General Knowledge" -> "ic_sub_gk"
            else -> subject.icon
        }
        
        // Looks the name up among the app's drawables and returns 0 when no resource has that
        // name, for example an empty or misspelled icon string.
        val iconResId = context.resources.getIdentifier(
            finalIconName, "drawable", context.packageName
        )
        
        // Both branches set an image, so a recycled row never keeps the previous subject's icon.
        if (iconResId != 0) {
            holder.ivIcon.setImageResource(iconResId)
        } else {
            holder.ivIcon.setImageResource(android.R.drawable.ic_menu_agenda)
        }
        
        // Set again on every bind, replacing the old listener, so a recycled card reports the
        // subject now at its position.
        holder.card.setOnClickListener {
            clickListener(subject)
        }
    }
}
