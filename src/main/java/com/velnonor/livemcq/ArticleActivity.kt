/*
 * Shows one article passed in through intent extras and lets a signed-in user toggle it as a
 * favorite stored in Firebase Realtime Database. onCreate reads the title, content and id, then
 * fills the toolbar and text views. Only when a user is signed in and the id is non-empty does it
 * attach a live listener to that user's favorite node for the article. The listener keeps a local
 * flag and the button icon in step with whether the node exists, and a click either removes the
 * node or writes a FavoriteArticle, leaving the listener to flip the flag afterwards. onDestroy
 * detaches that listener.
 */
package com.velnonor.livemcq

import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class ArticleActivity : AppCompatActivity() {
    /**
     * Kept as fields only so onDestroy can detach the listener; both stay null when the bookmark
     * button is hidden, and the cleanup then does nothing.
     */
    private var favoriteRef: DatabaseReference? = null
    private var valueEventListener: ValueEventListener? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_article)

        // Pads the root by the system bar insets, because edge-to-edge drawing otherwise lets
        // content run under the status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        val title = intent.getStringExtra("ARTICLE_TITLE") ?: "আর্টিকেল"
        val content = intent.getStringExtra("ARTICLE_CONTENT") ?: ""
        // An empty id means there is nothing to bookmark, which the check below relies on.
        val articleId = intent.getStringExtra("ARTICLE_ID") ?: ""

        val toolbar = findViewById<Toolbar>(R.id.articleToolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = title
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        findViewById<TextView>(R.id.tvArticleTitle).text = title
        findViewById<TextView>(R.id.tvArticleContent).text = if (content.isNotEmpty()) content else "কোনো বিষয়বস্তু নেই।"

        val fabBookmark = findViewById<FloatingActionButton>(R.id.fabBookmark)
        val userId = FirebaseAuth.getInstance().currentUser?.uid
        // Without a user id or an article id there is no database path to write to, so the button
        // is hidden and setup stops here.
        if (userId == null || articleId.isEmpty()) {
            fabBookmark.visibility = View.GONE
            return
        }

        // Bookmarked articles are read back by FavoriteActivity (favorites/articles)
        val favRef = FirebaseDatabase.getInstance().getReference("users").child(userId)
            .child("favorites").child("articles").child(articleId)
        // Shared by both closures below: the listener writes it and the click handler reads it, so
        // a click before the first snapshot arrives is treated as not favorite and writes the
        // entry.
        var isFavorite = false

        favoriteRef = favRef
        valueEventListener = favRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Existence of the node alone marks the favorite, whatever it contains.
                isFavorite = snapshot.exists()
                fabBookmark.setImageResource(if (isFavorite) R.drawable.ic_heart_favorite_filled else R.drawable.ic_heart_favorite)
            }
            // Cancellation is ignored, so the last icon and flag stay as they were.
            override fun onCancelled(error: DatabaseError) {}
        })

        fabBookmark.setOnClickListener {
            if (isFavorite) {
                // The toast shows immediately rather than after the write completes; the icon
                // changes only when the listener sees the new state.
                favRef.removeValue()
                Toast.makeText(this, "ফেভারিট থেকে সরানো হয়েছে", Toast.LENGTH_SHORT).show()
            } else {
                favRef.setValue(FavoriteArticle(articleId, title, content))
                Toast.makeText(this, "ফেভারিট এ যুক্ত হয়েছে", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        valueEventListener?.let { favoriteRef?.removeEventListener(it) }
    }
}
