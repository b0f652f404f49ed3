/*
 * Lists the signed-in user's personal notes from the database, newest first, with tap to edit, a
 * button to add and a per-row delete. A single value listener on the user's personal_notes node
 * rebuilds the shared notes list on every change and refreshes the inner adapter, which binds
 * straight from that list. Creating and editing are handed to EditNoteActivity, and deleting
 * removes the node and lets the listener redraw the list. onDestroy detaches the listener.
 */
package com.velnonor.livemcq

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// ব্যক্তিগত নোটের তালিকা: ট্যাপ করলে এডিট, + দিয়ে নতুন নোট, ডিলিট বাটনে মুছে ফেলা
class MyNotesActivity : AppCompatActivity() {

    /**
     * Set only after a user id is found, since onCreate finishes early without one.
     */
    private lateinit var notesRef: DatabaseReference
    /**
     * Shared by the listener, which replaces its contents, and NotesAdapter, which binds from it
     * by position.
     */
    private val notes = mutableListOf<MyNote>()
    private var valueEventListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_my_notes)

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        val toolbar = findViewById<Toolbar>(R.id.toolbarNotes)
        setSupportActionBar(toolbar)
        supportActionBar?.title = "আমার নোটস"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        // Without a signed-in user the screen closes before notesRef is set; onDestroy still runs
        // but touches notesRef only when valueEventListener is non-null, which it is not yet.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return finish()
        notesRef = FirebaseDatabase.getInstance().getReference("users").child(uid).child("personal_notes")

        val rvNotes = findViewById<RecyclerView>(R.id.rvNotes)
        val pbNotes = findViewById<ProgressBar>(R.id.pbNotes)
        val tvNoNotes = findViewById<TextView>(R.id.tvNoNotes)
        rvNotes.layoutManager = LinearLayoutManager(this)
        rvNotes.adapter = NotesAdapter()

        findViewById<View>(R.id.fabAddNote).setOnClickListener {
            startActivity(Intent(this, EditNoteActivity::class.java))
        }

        valueEventListener = notesRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                notes.clear()
                // mapNotNullTo skips any child for which getValue returns null.
                snapshot.children.mapNotNullTo(notes) { it.getValue(MyNote::class.java) }
                // Larger timestamps come first, so a note stamped 2000 is listed above one stamped
                // 1000.
                notes.sortByDescending { it.timestamp }
                pbNotes.visibility = View.GONE
                // Recomputed on every change, so the empty message comes back when the last note
                // is deleted.
                tvNoNotes.visibility = if (notes.isEmpty()) View.VISIBLE else View.GONE
                rvNotes.adapter?.notifyDataSetChanged()
            }

            // A failed read shows the empty message, the same as having no notes.
            override fun onCancelled(error: DatabaseError) {
                pbNotes.visibility = View.GONE
                tvNoNotes.visibility = View.VISIBLE
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        valueEventListener?.let { notesRef.removeEventListener(it) }
    }

    /**
     * Inner so it can use the activity's notes list, notesRef and startActivity directly.
     */
    private inner class NotesAdapter : RecyclerView.Adapter<NotesAdapter.ViewHolder>() {

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvNoteTitle: TextView = view.findViewById(R.id.tvNoteTitle)
            val tvNoteContent: TextView = view.findViewById(R.id.tvNoteContent)
            val tvNoteDate: TextView = view.findViewById(R.id.tvNoteDate)
            val btnDeleteNote: View = view.findViewById(R.id.btnDeleteNote)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_my_note, parent, false))

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val note = notes[position]
            holder.tvNoteTitle.text = note.title.ifEmpty { "শিরোনামহীন নোট" }
            holder.tvNoteContent.text = note.content
            // A new formatter is made for each bind; the timestamp is read as epoch milliseconds
            // and shown in the device's default locale and time zone.
            holder.tvNoteDate.text = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault()).format(Date(note.timestamp))
            holder.itemView.setOnClickListener {
                // Carries the note's id and current text; the add button above sends none of these
                // extras.
                startActivity(Intent(this@MyNotesActivity, EditNoteActivity::class.java)
                    .putExtra("NOTE_ID", note.noteId)
                    .putExtra("NOTE_TITLE", note.title)
                    .putExtra("NOTE_CONTENT", note.content))
            }
            // Removes the note's node; the row disappears only once the listener fires with the
            // new snapshot.
            holder.btnDeleteNote.setOnClickListener { notesRef.child(note.noteId).removeValue() }
        }

        override fun getItemCount(): Int = notes.size
    }
}
