/*
 * Shows each Exam as a note card that holds a cover image or, when there is none, the note's
 * title, and opens ImageNoteActivity when tapped. On bind it picks a thumbnail URL and loads it
 * with Glide, using the book drawable as both placeholder and error image. It also sets a click
 * that passes either PDF URLs or image URLs, together with the title, as intent extras. The
 * context given at construction serves both Glide and the activity launch.
 */
package com.velnonor.livemcq

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

class StudyNoteAdapter(
    private val context: Context,
    private val noteList: List<Exam>
) : RecyclerView.Adapter<StudyNoteAdapter.NoteViewHolder>() {

    class NoteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivNoteCover: ImageView = itemView.findViewById(R.id.ivNoteCover)
        val tvNoteTitleFallback: TextView = itemView.findViewById(R.id.tvNoteTitleFallback)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NoteViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_study_note_card, parent, false)
        return NoteViewHolder(view)
    }

    override fun onBindViewHolder(holder: NoteViewHolder, position: Int) {
        val note = noteList[position]

        // Thumbnail: cover URL, else first image URL, else empty
        val thumbUrl = when {
            note.coverUrl.isNotEmpty() -> note.coverUrl
            // For example, an empty coverUrl with imageUrls [a, b] shows a.
            note.imageUrls.isNotEmpty() -> note.imageUrls[0]
            else -> ""
        }

        if (thumbUrl.isNotEmpty()) {
            // Visibility is set in both branches because a reused holder may still hold the other
            // branch's state.
            holder.ivNoteCover.visibility = View.VISIBLE
            holder.tvNoteTitleFallback.visibility = View.GONE

            Glide.with(context)
                .load(thumbUrl)
                .placeholder(R.drawable.ic_book_magazine)
                .error(R.drawable.ic_book_magazine)
                .into(holder.ivNoteCover)
        } else {
            // No thumbnail: show the title instead
            holder.ivNoteCover.visibility = View.GONE
            holder.tvNoteTitleFallback.visibility = View.VISIBLE
            holder.tvNoteTitleFallback.text = note.name
        }

        // Open the PDFs if there are any, otherwise the images
        holder.itemView.setOnClickListener {
            if (note.pdfUrls.isNotEmpty() || note.pdfUrl.isNotEmpty()) {
                // A non-empty pdfUrls list takes priority over the single pdfUrl. With pdfUrls
                // empty and pdfUrl "x", the activity gets the list ["x"].
                val urlToOpen = if (note.pdfUrls.isNotEmpty()) note.pdfUrls else listOf(note.pdfUrl)
                val intent = Intent(context, ImageNoteActivity::class.java).apply {
                    // An ArrayList copy is made because putStringArrayListExtra accepts only
                    // ArrayList.
                    putStringArrayListExtra("PDF_URLS", ArrayList(urlToOpen))
                    putExtra("NOTE_TITLE", note.name)
                }
                context.startActivity(intent)
            } else if (note.imageUrls.isNotEmpty()) {
                val intent = Intent(context, ImageNoteActivity::class.java).apply {
                    putStringArrayListExtra("IMAGE_URLS", ArrayList(note.imageUrls))
                    putExtra("NOTE_TITLE", note.name)
                }
                context.startActivity(intent)
            }
        }
    }

    override fun getItemCount(): Int = noteList.size
}
