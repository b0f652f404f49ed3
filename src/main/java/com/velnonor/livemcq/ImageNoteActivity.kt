/*
 * Displays a note as a vertical list of page images, either rendered from downloaded PDFs or
 * loaded from image URLs passed in the intent. onCreate sets up the RecyclerView over the shared
 * notePages list and then picks a source; PDF URLs win when both extras are present. For PDFs,
 * loadPdfPages downloads and renders on a worker thread and hands the finished bitmaps back to the
 * main thread. notePages is changed and the adapter notified only on the main thread.
 */
package com.velnonor.livemcq

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.io.FileOutputStream
import java.net.URL

class ImageNoteActivity : AppCompatActivity() {

    /**
     * The adapter holds this same list, so every addition must be followed by a notify call on the
     * main thread.
     */
    private val notePages = mutableListOf<NotePage>()
    private lateinit var adapter: ImageNoteAdapter
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_image_note)

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = intent.getStringExtra("NOTE_TITLE") ?: "নোট"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        progressBar = findViewById(R.id.progressBar)
        val rvNotePages = findViewById<RecyclerView>(R.id.rvNotePages)
        rvNotePages.layoutManager = LinearLayoutManager(this)
        adapter = ImageNoteAdapter(notePages)
        rvNotePages.adapter = adapter

        val pdfUrls = intent.getStringArrayListExtra("PDF_URLS")
        val imageUrls = intent.getStringArrayListExtra("IMAGE_URLS")

        // Image URLs are used only when there are no PDF URLs.
        if (!pdfUrls.isNullOrEmpty()) {
            loadPdfPages(pdfUrls)
        } else if (!imageUrls.isNullOrEmpty()) {
            // Image pages carry only a URL; loading the picture is left to ImageNoteAdapter.
            imageUrls.forEach { notePages.add(NotePage(imageUrl = it)) }
            adapter.notifyDataSetChanged()
            progressBar.visibility = View.GONE
        } else {
            progressBar.visibility = View.GONE
            Toast.makeText(this, "কোনো নোট পাওয়া যায়নি", Toast.LENGTH_SHORT).show()
        }
    }

    // Downloads each PDF to the cache on a background thread and renders its pages to bitmaps
    private fun loadPdfPages(pdfUrls: List<String>) {
        progressBar.visibility = View.VISIBLE
        Thread {
            // Pages are collected in a local list so the worker thread never touches notePages,
            // which the adapter reads on the main thread.
            val pages = mutableListOf<NotePage>()
            var failed = false
            try {
                pdfUrls.forEachIndexed { index, url ->
                    val file = File(cacheDir, "note_${System.currentTimeMillis()}_$index.pdf")
                    URL(url).openStream().use { input -> FileOutputStream(file).use { input.copyTo(it) } }

                    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { fd -> PdfRenderer(fd).use { renderer ->
                        for (i in 0 until renderer.pageCount) {
                            renderer.openPage(i).use { page ->
                                val bitmap = Bitmap.createBitmap(page.width * 2, page.height * 2, Bitmap.Config.ARGB_8888)
                                // Filled white first because a new ARGB bitmap is transparent and
                                // the renderer draws onto the existing pixels.
                                bitmap.eraseColor(Color.WHITE)
                                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                                pages.add(NotePage(bitmap = bitmap))
                            }
                        }
                    } }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                failed = true
            }
            runOnUiThread {
                progressBar.visibility = View.GONE
                notePages.addAll(pages)
                adapter.notifyDataSetChanged()
                // The error toast appears both when nothing rendered and when a later PDF failed
                // after some pages succeeded.
                if (pages.isEmpty() || failed) Toast.makeText(this, "নোট লোড করতে সমস্যা হয়েছে", Toast.LENGTH_SHORT).show()
            }
        }.start()
    }
}
