/*
 * Shows a list of note pages, one image per row. Each bind first cancels any Glide request still
 * tied to the row's image view. It then shows the page's in-memory bitmap if it has one, or else
 * loads its imageUrl through Glide with a progress placeholder.
 */
package com.velnonor.livemcq

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

class ImageNoteAdapter(private val notePages: List<NotePage>) : RecyclerView.Adapter<ImageNoteAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivNotePage: ImageView = view.findViewById(R.id.ivNotePage)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_note_page, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val page = notePages[position]
        Glide.with(holder.itemView.context).clear(holder.ivNotePage) // a pending load of the row's earlier page
        
        // The clear must run before this, or a slower load for the row's earlier page could finish
        // later and replace this bitmap. A bitmap wins over imageUrl when both are set.
        if (page.bitmap != null) {
            holder.ivNotePage.setImageBitmap(page.bitmap)
        } else if (page.imageUrl != null) {
            Glide.with(holder.itemView.context)
                .load(page.imageUrl)
                .placeholder(android.R.drawable.progress_horizontal)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.ivNotePage)
        }
    }

    override fun getItemCount(): Int = notePages.size
}
