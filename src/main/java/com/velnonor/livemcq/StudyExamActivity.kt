/*
 * Lists study items from the Realtime Database "study_exams" node, filtered by a category passed
 * in the launching intent. They appear as MCQ exams in a single column or as notes in a two-column
 * grid. onCreate reads the intent extras and uses the IS_NOTE_SECTION flag to choose the layout
 * manager and adapter. It then attaches two live listeners: one rebuilds the shared exam list from
 * every child of "study_exams", the other reads the signed-in user's per-exam progress and hands
 * it to the exam adapter. In note mode, records holding several PDFs or images are split into one
 * list entry per file, and both listeners are kept in fields so onDestroy can detach them.
 */
package com.velnonor.livemcq

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.text.Normalizer

class StudyExamActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var viewNoData: View
    private lateinit var tvNoDataTitle: TextView
    private lateinit var tvNoDataSubtitle: TextView
    /**
     * Cleared and refilled in place on every exams callback, then the adapter is told to redraw;
     * it is created in onCreate before either listener is attached, so no callback meets an
     * uninitialized list.
     */
    private lateinit var examList: ArrayList<Exam>
    /**
     * Only assigned outside the note section; it stays null in note mode, so the progress callback
     * has nothing to update there.
     */
    private var examAdapter: ExamAdapter? = null

    private lateinit var databaseReference: DatabaseReference
    /**
     * Kept, together with progressRef and progressListener, so onDestroy can remove exactly the
     * listener objects that were added; the progress pair stays null when no user is signed in.
     */
    private var examsListener: ValueEventListener? = null
    private var progressRef: DatabaseReference? = null
    private var progressListener: ValueEventListener? = null
    /**
     * Read from the intent in onCreate; it decides layout, adapter, empty-state text and whether
     * multi-file records are split.
     */
    private var isNoteSection: Boolean = false

    /**
     * Trims outer whitespace and applies NFC, so text stored with precomposed characters compares
     * equal to the same text in decomposed form; for example " BCS Prep" and "BCS Prep " both
     * become "BCS Prep".
     */
    private fun cleanAndNormalize(str: String): String {
        return Normalizer.normalize(str.trim(), Normalizer.Form.NFC)
    }

    /**
     * Maps the known English category keys to string resources for the toolbar title; any other
     * value, including the fallback filter string, is shown unchanged.
     */
    private fun getLocalizedCategoryName(category: String): String {
        return when (category) {
            "11-20th Grade" -> getString(R.string.cat_grade_prep)
            "BCS Model Test" -> getString(R.string.cat_bcs_model)
            "Teacher Jobs" -> getString(R.string.cat_teacher_jobs)
            "Bank Jobs" -> getString(R.string.cat_bank_jobs)
            "BCS Prep" -> getString(R.string.cat_bcs_prep)
            "Job Solution" -> getString(R.string.cat_job_solution)
            "Free Exam" -> getString(R.string.cat_free_exam)
            "Current Affairs" -> getString(R.string.cat_current_affairs)
            "Job Circular" -> getString(R.string.cat_job_circular)
            else -> category
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_study_exam)

        // Pads the root by the system bar insets on left, top and right but sets bottom to 0, so
        // under edge-to-edge the list can scroll beneath the navigation bar; the insets are
        // returned unconsumed so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainStudy)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, 0)
            insets
        }

        val toolbar = findViewById<Toolbar>(R.id.toolbarStudy)
        setSupportActionBar(toolbar)
        // When no filter extra is passed, this fallback string is used both as the title and, in
        // the exams callback, as the value that turns category filtering off.
        val categoryFilter = intent.getStringExtra("CATEGORY_FILTER") ?: "স্টাডি সেকশন"
        supportActionBar?.title = getLocalizedCategoryName(categoryFilter)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        recyclerView = findViewById(R.id.recyclerViewStudyExams)
        progressBar = findViewById(R.id.progressBarStudy)
        // findViewById returns null when the id is absent from the inflated layout, so the Elvis
        // operator falls back to the alternative id of the empty-state view.
        viewNoData = findViewById(R.id.viewNoData) ?: findViewById(R.id.viewNoStudyData)
        tvNoDataTitle = findViewById(R.id.tvNoDataTitle) ?: findViewById(R.id.tvNoStudyDataTitle)
        tvNoDataSubtitle = findViewById(R.id.tvNoStudyDataSubtitle)

        // Must be read before the fetches below, because both callbacks branch on it.
        isNoteSection = intent.getBooleanExtra("IS_NOTE_SECTION", false)

        if (isNoteSection) {
            tvNoDataTitle.text = "এই মুহূর্তে কোনো নোট নেই"
            tvNoDataSubtitle.text = "অ্যাডমিন খুব শীঘ্রই এখানে নতুন নোট যুক্ত করবেন।"
            recyclerView.layoutManager = GridLayoutManager(this, 2)
        } else {
            recyclerView.layoutManager = LinearLayoutManager(this)
        }

        recyclerView.setHasFixedSize(true)

        // Created before the adapter so the list object passed to it is the one the exams listener
        // later clears and refills.
        examList = ArrayList()

        // নোট ও এমসিকিউ-এর জন্য আলাদা আলাদা অ্যাডাপ্টার অবজেক্ট সেট করা হয়েছে
        if (isNoteSection) {
            recyclerView.adapter = StudyNoteAdapter(this, examList)
        } else {
            examAdapter = ExamAdapter(this, examList)
            recyclerView.adapter = examAdapter
        }

        databaseReference = FirebaseDatabase.getInstance().getReference("study_exams")
        // The listeners are attached last, so views, list and adapter all exist before any
        // callback touches them.
        fetchExamsFromFirebase()
        fetchStudyProgress()
        StreakManager.updateStreak() // স্টাডি ওপেন করলেই স্ট্রিক আপডেট হয়
    }

    private fun fetchStudyProgress() {
        // Without a signed-in user the method returns before any listener is added, and no
        // progress is ever delivered.
        val userUid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        val progressRef = FirebaseDatabase.getInstance().getReference("users").child(userUid).child("study_progress")

        // Stored in the field because the local val shadows it; onDestroy needs this reference to
        // remove the listener.
        this.progressRef = progressRef
        progressListener = progressRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Rebuilt from scratch on each change, keyed by exam id; a child "e1" with
                // completedCount 4 and totalQuestions 10 becomes "e1" -> {completedCount=4,
                // totalQuestions=10}, and an absent node yields an empty map that is still passed
                // on.
                val progressMap = mutableMapOf<String, Map<String, Int>>()
                if (snapshot.exists()) {
                    for (examSnap in snapshot.children) {
                        val examId = examSnap.key ?: continue
                        progressMap[examId] = mapOf(
                            "completedCount" to examSnap.child("completedCount").getSafeInt(),
                            "totalQuestions" to examSnap.child("totalQuestions").getSafeInt()
                        )
                    }
                }
                // In note mode the progress is read but not delivered anywhere.
                if (!isNoteSection) {
                    examAdapter?.updateProgressData(progressMap)
                }
            }
            override fun onCancelled(error: DatabaseError) {}
        })
    }

    private fun fetchExamsFromFirebase() {
        examsListener = databaseReference.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Cleared first so each callback replaces the whole list rather than appending
                // duplicates of earlier entries.
                examList.clear()
                val filter = intent.getStringExtra("CATEGORY_FILTER") ?: "স্টাডি সেকশন"

                if (snapshot.exists()) {
                    for (examSnapshot in snapshot.children) {
                        // Each child is parsed inside its own try, so one malformed record is
                        // printed and skipped while the rest still load.
                        try {
                            val id = examSnapshot.key ?: ""
                            val name = examSnapshot.child("name").getSafeString()
                            val category = examSnapshot.child("category").getSafeString()
                            val date = examSnapshot.child("date").getSafeString()
                            val status = examSnapshot.child("status").getSafeString()
                            val participants = examSnapshot.child("participants").getSafeInt()
                            val maxAttempts = examSnapshot.child("maxAttempts").getSafeInt()

                            // The real number of children under "questions" takes precedence over
                            // the stored count; a record with 25 question children reports 25 even
                            // if its "totalQuestions" field says 30.
                            val totalQuestions =
                                if (examSnapshot.hasChild("questions")) examSnapshot.child("questions").childrenCount.toInt()
                                else examSnapshot.child("totalQuestions").getSafeInt()
                            val timeLimit = examSnapshot.child("timeLimit").getSafeInt(30)

                            val pdfUrl = examSnapshot.child("pdfUrl").getSafeString()
                            // In this list and the image and cover lists below, empty strings are
                            // dropped, so each holds only non-empty URLs in the database's child
                            // order.
                            val pdfUrls = mutableListOf<String>()
                            val pdfUrlsSnapshot = examSnapshot.child("pdfUrls")
                            if (pdfUrlsSnapshot.exists()) {
                                for (snap in pdfUrlsSnapshot.children) {
                                    val url = snap.getSafeString()
                                    if (url.isNotEmpty()) pdfUrls.add(url)
                                }
                            }

                            val imageUrls = mutableListOf<String>()
                            val imagesSnapshot = examSnapshot.child("imageUrls")
                            if (imagesSnapshot.exists()) {
                                for (imgSnap in imagesSnapshot.children) {
                                    val url = imgSnap.getSafeString()
                                    if (url.isNotEmpty()) imageUrls.add(url)
                                }
                            }

                            val coverUrls = mutableListOf<String>()
                            val coversSnapshot = examSnapshot.child("coverUrls")
                            if (coversSnapshot.exists()) {
                                for (covSnap in coversSnapshot.children) {
                                    val url = covSnap.getSafeString()
                                    if (url.isNotEmpty()) coverUrls.add(url)
                                }
                            }

                            val contentType = examSnapshot.child("contentType").getSafeString("mcq")
                            val articleContent = examSnapshot.child("articleContent").getSafeString()

                            val oneLiners = mutableListOf<OneLiner>()
                            val oneLinersSnap = examSnapshot.child("oneLiners")
                            if (oneLinersSnap.exists()) {
                                for (olSnap in oneLinersSnap.children) {
                                    val q = olSnap.child("q").getSafeString()
                                    val a = olSnap.child("a").getSafeString()
                                    oneLiners.add(OneLiner(q, a))
                                }
                            }

                            val negMark = examSnapshot.child("negativeMark").getSafeDouble()
                            val syllabus = examSnapshot.child("syllabus").getSafeString()

                            // The category is compared after trimming and NFC normalization; the
                            // fallback filter string matches every record, so opening without a
                            // filter lists all items.
                            if (cleanAndNormalize(category) == cleanAndNormalize(filter) || filter == "স্টাডি সেকশন") {

                                if (isNoteSection) {
                                    // The pdfUrls list wins over the single pdfUrl field; with
                                    // pdfUrls empty and pdfUrl set the result has one element, and
                                    // with both empty it has none.
                                    val allPdfs = when {
                                        pdfUrls.isNotEmpty() -> pdfUrls
                                        pdfUrl.isNotEmpty() -> listOf(pdfUrl)
                                        else -> emptyList()
                                    }

                                    // Splitting needs two or more files: a record "abc" with three
                                    // PDFs and two cover URLs becomes abc_pdf_0, abc_pdf_1 and
                                    // abc_pdf_2, with part numbers 1 to 3 appended to the name.
                                    // The third part gets an empty cover because coverUrls has no
                                    // index 2.
                                    if (allPdfs.size > 1) {
                                        allPdfs.forEachIndexed { index, url ->
                                            val separatedName = "$name - পার্ট ${index + 1}"
                                            val safeCoverUrl = if (coverUrls.size > index) coverUrls[index] else ""
                                            examList.add(Exam(
                                                id = "${id}_pdf_$index",
                                                name = separatedName,
                                                category = category,
                                                date = date,
                                                status = status,
                                                participants = participants,
                                                totalQuestions = totalQuestions,
                                                timeLimit = timeLimit,
                                                maxAttempts = maxAttempts,
                                                pdfUrl = url,
                                                pdfUrls = listOf(url),
                                                imageUrls = emptyList(),
                                                coverUrl = safeCoverUrl,
                                                coverUrls = listOf(safeCoverUrl),
                                                negativeMark = negMark,
                                                nodeName = "study_exams",
                                                contentType = contentType,
                                                articleContent = articleContent,
                                                oneLiners = oneLiners,
                                                syllabus = syllabus
                                            ))
                                        }
                                    } else if (imageUrls.size > 1) {
                                        // Images are split only when the PDF branch did not apply,
                                        // so a record with one PDF and three images yields three
                                        // entries ending _img_0 to _img_2, each carrying no PDF.
                                        imageUrls.forEachIndexed { index, url ->
                                            val separatedName = "$name - পার্ট ${index + 1}"
                                            val safeCoverUrl = if (coverUrls.size > index) coverUrls[index] else ""
                                            examList.add(Exam(
                                                id = "${id}_img_$index",
                                                name = separatedName,
                                                category = category,
                                                date = date,
                                                status = status,
                                                participants = participants,
                                                totalQuestions = totalQuestions,
                                                timeLimit = timeLimit,
                                                maxAttempts = maxAttempts,
                                                pdfUrl = "",
                                                pdfUrls = emptyList(),
                                                imageUrls = listOf(url),
                                                coverUrl = safeCoverUrl,
                                                coverUrls = listOf(safeCoverUrl),
                                                negativeMark = negMark,
                                                nodeName = "study_exams",
                                                contentType = contentType,
                                                articleContent = articleContent,
                                                oneLiners = oneLiners,
                                                syllabus = syllabus
                                            ))
                                        }
                                    } else {
                                        // A record with at most one PDF and at most one image
                                        // stays a single entry, using the first cover URL or an
                                        // empty string.
                                        val safeCoverUrl = if (coverUrls.isNotEmpty()) coverUrls[0] else ""
                                        // Positional arguments, so their order must match the Exam
                                        // constructor's parameter order exactly; this applies to
                                        // the exam branch below too.
                                        examList.add(Exam(
                                            id, name, category, date, status, participants, totalQuestions, timeLimit, maxAttempts,
                                            pdfUrl, pdfUrls, imageUrls, safeCoverUrl, coverUrls, negMark, "study_exams", contentType, articleContent, oneLiners, syllabus
                                        ))
                                    }
                                } else {
                                    // Exams are never split; every matching record becomes one
                                    // entry with all its URL lists intact.
                                    val safeCoverUrl = if (coverUrls.isNotEmpty()) coverUrls[0] else ""
                                    examList.add(Exam(
                                        id, name, category, date, status, participants, totalQuestions, timeLimit, maxAttempts,
                                        pdfUrl, pdfUrls, imageUrls, safeCoverUrl, coverUrls, negMark, "study_exams", contentType, articleContent, oneLiners, syllabus
                                    ))
                                }
                            }
                        } catch (e: Exception) { e.printStackTrace() }
                    }

                    // Redraws the whole list, since it was rebuilt wholesale rather than changed
                    // item by item.
                    recyclerView.adapter?.notifyDataSetChanged()

                    // The empty view also shows when records exist but none matched the filter.
                    if (examList.isEmpty()) viewNoData.visibility = View.VISIBLE
                    else viewNoData.visibility = View.GONE
                } else {
                    // With no "study_exams" node the list is already empty from the clear above,
                    // so this redraw blanks any earlier entries.
                    recyclerView.adapter?.notifyDataSetChanged()
                    viewNoData.visibility = View.VISIBLE
                }
                // Hidden after every successful callback, whether or not anything was found.
                progressBar.visibility = View.GONE
            }

            // On a read failure the error message is appended to the empty-state title, and the
            // list keeps whatever it last showed.
            override fun onCancelled(error: DatabaseError) {
                progressBar.visibility = View.GONE
                viewNoData.visibility = View.VISIBLE
                tvNoDataTitle.text = getString(R.string.load_failed) + ": ${error.message}"
            }
        })
    }

    /**
     * Detaches both listeners from the references they were added to; otherwise callbacks would
     * keep arriving and touching views of a destroyed activity. The safe calls skip any listener
     * that was never attached.
     */
    override fun onDestroy() {
        super.onDestroy()
        examsListener?.let { databaseReference.removeEventListener(it) }
        progressListener?.let { progressRef?.removeEventListener(it) }
    }
}
