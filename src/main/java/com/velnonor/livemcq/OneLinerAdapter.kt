/*
 * Binds one-liners to rows and keeps each row's heart icon in step with a per-user favorite record
 * in Realtime Database. Each bind first removes the listener left from the row's previous item.
 * When a user is signed in and the exam id is non-empty, it then attaches a live listener at that
 * item's favorite path and stores the reference and listener on the ViewHolder, so onViewRecycled
 * can detach them. A tap on the heart deletes or writes the record, and the listener, not the tap,
 * updates the icon.
 */
package com.velnonor.livemcq

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener

class OneLinerAdapter(
    private val oneLiners: List<OneLiner>,
    private val examId: String,
    private val examTitle: String
) : RecyclerView.Adapter<OneLinerAdapter.ViewHolder>() {

    /**
     * favRef and favListener are kept as a pair because removeEventListener needs the same
     * reference the listener was added to.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvQuestion: TextView = view.findViewById(R.id.tvQuestion)
        val tvAnswer: TextView = view.findViewById(R.id.tvAnswer)
        val ivBookmark: ImageView = view.findViewById(R.id.ivBookmark)
        var favRef: DatabaseReference? = null
        var favListener: ValueEventListener? = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_one_liner, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = oneLiners[position]
        
        // A question that already begins with the label is shown as is; any other gets the label
        // plus a space in front.
        val qPrefix = if (item.q.startsWith("প্রশ্ন:")) "" else "প্রশ্ন: "
        val aPrefix = if (item.a.startsWith("উত্তর:")) "" else "উত্তর: "
        
        holder.tvQuestion.text = "$qPrefix${item.q}"
        holder.tvAnswer.text = "$aPrefix${item.a}"

        // Stop the listener of the question this row showed before
        holder.favListener?.let { holder.favRef?.removeEventListener(it) }
        val userId = FirebaseAuth.getInstance().currentUser?.uid
        if (userId != null && examId.isNotEmpty()) {
            // Favorite key is the exam id plus the question's hash
            val safeItemKey = "${examId}_${item.q.hashCode()}"
            val favRef = FirebaseDatabase.getInstance().getReference("users").child(userId).child("favorites").child("oneliners").child(safeItemKey)
            // Written only by the listener and read by the click handler, so a tap before the
            // first callback counts as not-favorite and writes a record.
            var isFavorite = false

            holder.favRef = favRef
            // The listener fires once with the current value and again on every change, including
            // the write or delete made by this row's own tap.
            holder.favListener = favRef.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    isFavorite = snapshot.exists()
                    if (isFavorite) holder.ivBookmark.setImageResource(R.drawable.ic_heart_favorite_filled)
                    else holder.ivBookmark.setImageResource(R.drawable.ic_heart_favorite)
                }
                override fun onCancelled(error: DatabaseError) {}
            })

            holder.ivBookmark.setOnClickListener {
                if (isFavorite) {
                    favRef.removeValue()
                    Toast.makeText(holder.itemView.context, "ফেভারিট থেকে সরানো হয়েছে", Toast.LENGTH_SHORT).show()
                } else {
                    // The record holds enough to show the favorite without reloading the exam, and
                    // the timestamp is filled in by the server.
                    val data = hashMapOf(
                        "id" to safeItemKey,
                        "examId" to examId,
                        "examTitle" to examTitle,
                        "q" to item.q,
                        "a" to item.a,
                        "timestamp" to ServerValue.TIMESTAMP
                    )
                    favRef.setValue(data)
                    Toast.makeText(holder.itemView.context, "ফেভারিট এ যুক্ত হয়েছে", Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            // With no signed-in user or no exam id, no listener is attached and the icon is
            // hidden.
            holder.ivBookmark.visibility = View.GONE
        }
    }

    /**
     * Detaching here stops a reused row from reacting to changes on the favorite of the item it
     * showed before.
     */
    override fun onViewRecycled(holder: ViewHolder) {
        super.onViewRecycled(holder)
        holder.favListener?.let { holder.favRef?.removeEventListener(it) }
    }

    override fun getItemCount() = oneLiners.size
}
