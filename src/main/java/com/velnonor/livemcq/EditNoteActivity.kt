/*
 * Creates or edits one personal note for the signed-in Firebase user, stored under
 * users/<uid>/personal_notes/<noteId> in the Realtime Database. If nobody is signed in, onCreate
 * shows a toast and finishes. Otherwise it builds the database reference and, when a NOTE_ID extra
 * is present, pre-fills the fields from the NOTE_TITLE and NOTE_CONTENT extras. saveNote then
 * writes a MyNote under the existing id or a newly pushed key, and closes the screen once the
 * write succeeds. Whether the screen is in edit or create mode is decided only by existingNoteId.
 */
package com.velnonor.livemcq

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

class EditNoteActivity : AppCompatActivity() {
    private val auth = FirebaseAuth.getInstance()
    /**
     * Read once when the activity object is created, so a sign-in or sign-out during this screen
     * is not reflected.
     */
    private val currentUser: FirebaseUser? = auth.currentUser
    /**
     * Assigned only after the sign-in check in onCreate. The save listener that uses it is
     * attached later in the same method, so it is always initialized by the time saveNote runs.
     */
    private lateinit var databaseReference: DatabaseReference

    private var existingNoteId: String? = null
    private lateinit var etNoteTitle: EditText
    private lateinit var etNoteContent: EditText
    private lateinit var tvActionBarTitle: TextView
    private lateinit var btnSave: ImageView
    private lateinit var btnBack: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_edit_note)
        
        val mainContainer = findViewById<View>(R.id.main)
        val topAppBar = findViewById<View>(R.id.appBarLayout)
        
        // The app bar takes the status-bar height as top padding, while the root takes the side
        // and bottom system-bar insets and keeps its own top padding, so the top inset is not
        // applied twice.
        ViewCompat.setOnApplyWindowInsetsListener(mainContainer) { v, insets ->
            val sys = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            topAppBar.setPadding(topAppBar.paddingLeft, sys.top, topAppBar.paddingRight, topAppBar.paddingBottom)
            v.setPadding(sys.left, v.paddingTop, sys.right, sys.bottom)
            insets
        }
        // Asks the framework to dispatch insets again, so the listener just set runs even if
        // insets were already delivered.
        ViewCompat.requestApplyInsets(mainContainer)

        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = false

        // Without a user there is no uid to build the path from, so the screen closes before any
        // view is wired. The return keeps the rest of onCreate from running after finish().
        if (currentUser == null) {
            Toast.makeText(this, "নোটস ব্যবহার করতে লগইন করুন", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // Initialize db ref
        databaseReference = FirebaseDatabase.getInstance().getReference("users")
            .child(currentUser.uid)
            .child("personal_notes")

        etNoteTitle = findViewById(R.id.etNoteTitle)
        etNoteContent = findViewById(R.id.etNoteContent)
        btnSave = findViewById(R.id.btnSave)
        btnBack = findViewById(R.id.btnBack)
        tvActionBarTitle = findViewById(R.id.tvActionBarTitle)

        // Retrieve passed edit extras
        existingNoteId = intent.getStringExtra("NOTE_ID")
        val title = intent.getStringExtra("NOTE_TITLE")
        val content = intent.getStringExtra("NOTE_CONTENT")

        // Title and content are applied only in edit mode. In create mode the fields keep their
        // layout defaults even if those extras are sent.
        if (existingNoteId != null) {
            tvActionBarTitle.text = "নোট এডিট করুন"
            etNoteTitle.setText(title)
            etNoteContent.setText(content)
        }

        btnBack.setOnClickListener {
            finish()
        }

        btnSave.setOnClickListener {
            saveNote()
        }
    }

    private fun saveNote() {
        val title = etNoteTitle.text.toString().trim()
        val content = etNoteContent.text.toString().trim()

        // Only the content is required, so an empty title is saved as an empty string. Because of
        // the trim, whitespace-only content counts as empty.
        if (content.isEmpty()) {
            Toast.makeText(this, "দয়া করে নোটের বিস্তারিত লিখুন", Toast.LENGTH_SHORT).show()
            return
        }

        // Determine Note ID (Generate a new key if none is passed for editing)
        val noteId = existingNoteId ?: databaseReference.push().key ?: return
        
        // The timestamp is refreshed on every save, so it records the last edit rather than the
        // creation time.
        val note = MyNote(
            noteId = noteId,
            title = title,
            content = content,
            timestamp = System.currentTimeMillis()
        )

        // setValue replaces the whole node at this id, so any stored fields not in MyNote are
        // dropped. On failure the activity stays open with an error toast so the user can retry.
        databaseReference.child(noteId).setValue(note).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                Toast.makeText(this, "নোট সংরক্ষণ করা হয়েছে", Toast.LENGTH_SHORT).show()
                finish() // Close edit screen
            } else {
                Toast.makeText(this, "নোট সংরক্ষণ করতে সমস্যা হয়েছে", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
