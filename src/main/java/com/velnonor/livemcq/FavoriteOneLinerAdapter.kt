package com.velnonor.livemcq

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase

/**
 * The list is edited in place: each unfavorite removes its row from this same list, so the
 * caller's list shrinks too. onEmpty runs once the last row is removed by a tap.
 */
class FavoriteOneLinerAdapter(
    private val context: Context,
    private val oneLiners: MutableList<FavoriteOneLiner>,
    private val onEmpty: () -> Unit
) : RecyclerView.Adapter<FavoriteOneLinerAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvQuestion: TextView = view.findViewById(R.id.tvQuestion)
        val tvAnswer: TextView = view.findViewById(R.id.tvAnswer)
        val ivBookmark: ImageView = view.findViewById(R.id.ivBookmark)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_one_liner, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = oneLiners[position]

        // Add labels if they aren't already part of the text
        val qPrefix = if (item.q.startsWith("প্রশ্ন:")) "" else "প্রশ্ন: "
        val aPrefix = if (item.a.startsWith("উত্তর:")) "" else "উত্তর: "

        holder.tvQuestion.text = qPrefix + item.q
        holder.tvAnswer.text = aPrefix + item.a

        // Favorites logic: It's already in the list, show a filled heart
        holder.ivBookmark.setImageResource(R.drawable.ic_heart_favorite_filled)

        holder.ivBookmark.setOnClickListener {
            val uid = FirebaseAuth.getInstance().currentUser?.uid
            // The row's position now, not the one it was bound at: rows shift after a removal
            val pos = holder.adapterPosition
            // Taps are ignored when no user is signed in or when the row is no longer attached to
            // the adapter.
            if (uid != null && pos != RecyclerView.NO_POSITION) {
                val dbRef = FirebaseDatabase.getInstance().getReference("users").child(uid)
                    .child("favorites").child("oneliners").child(item.id)

                // Remove from Firebase
                dbRef.removeValue()

                // Show local feedback
                Toast.makeText(context, "ফেভারিট থেকে সরানো হ\u09dfেছে", Toast.LENGTH_SHORT).show()

                // Remove from list and update UI
                oneLiners.removeAt(pos)
                notifyItemRemoved(pos)
                // Rebinding the rows after the removed one refreshes their click listeners, so
                // each listener again holds the item now at its position.
                notifyItemRangeChanged(pos, oneLiners.size)

                // Notify the caller once the list becomes empty
                if (oneLiners.isEmpty()) {
                    // Only a tap reaches this, so an adapter built with an empty list never calls
                    // onEmpty.
                    onEmpty()
                }
            }
        }
    }

    override fun getItemCount() = oneLiners.size
}
