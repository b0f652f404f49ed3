/*
 * Binds each SubjectModel to a grid cell showing its name and an icon found by drawable name, and
 * hands the tapped item to the supplied click callback.
 */
package com.velnonor.livemcq

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class QuestionBankGridAdapter(
    private val items: List<SubjectModel>,
    private val clickListener: (SubjectModel) -> Unit
) : RecyclerView.Adapter<QuestionBankGridAdapter.ViewHolder>() {
    
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvCatName)
        val ivIcon: ImageView = view.findViewById(R.id.ivCatIcon)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_question_bank_grid, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.tvName.text = item.name
        
        val context = holder.itemView.context
        // getIdentifier returns 0 when no drawable has that name; the image is then cleared so a
        // recycled cell does not keep the previous item's icon.
        val resId = context.resources.getIdentifier(item.icon, "drawable", context.packageName)
        if (resId != 0) holder.ivIcon.setImageResource(resId) else holder.ivIcon.setImageDrawable(null)

        // Set on every bind so a reused cell reports the item it currently shows.
        holder.itemView.setOnClickListener {
            clickListener(item)
        }
    }
}
