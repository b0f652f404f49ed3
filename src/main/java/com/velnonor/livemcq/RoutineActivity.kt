/*
 * Shows the active routine entries stored under the Realtime Database "routines" node and turns a
 * tapped entry into a matching exam list or web page. onCreate maps the incoming CATEGORY_FILTER
 * label to a database category and attaches a persistent listener whose snapshots are parsed by
 * parseItem into RoutineItem groups for GroupedRoutineAdapter. A tap runs startExamByRoutine,
 * which resolves the routine to an exam by title search, a web link or a direct key lookup in
 * "exams" then "study_exams". parseExam builds the Exam, and checkPackageAndStartExam opens
 * StudyExamActivity or FreeExamActivity according to the node it came from. The listener and its
 * reference are kept in fields so onDestroy can detach them, and a second chain
 * (proceedToStartExam, showStartDialog, startExamActivity) counts attempts and picks the screen
 * for an exam's content type.
 */
package com.velnonor.livemcq

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class RoutineActivity : AppCompatActivity() {

    /**
     * Helpers that take the activity as an explicit argument, since companion members have no
     * activity instance of their own.
     */
    companion object {
        // Normalize a title: trim, collapse whitespace runs into one space, lowercase
        fun cleanStr(s: String) = s.trim().replace(Regex("\\s+"), " ").lowercase()

        /**
         * Hides the spinner before handing the exam to checkPackageAndStartExam; as a companion
         * member it can reach that private method on the passed activity.
         */
        fun onExamFetched(activity: RoutineActivity, progressBar: ProgressBar, exam: Exam) {
            progressBar.visibility = View.GONE
            activity.checkPackageAndStartExam(exam)
        }

        /**
         * Hides the spinner and shows a long toast with the exam id embedded in the message.
         */
        fun onExamNotFound(activity: RoutineActivity, progressBar: ProgressBar, id: String) {
            progressBar.visibility = View.GONE
            Toast.makeText(activity, "পরীক্ষাটি পাওয়া যায়নি (ID: $id)", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Assigned in onCreate before the database listener is attached, so every listener callback
     * can clear its refreshing state without hitting an uninitialized property.
     */
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Reference and listener are held together because removeEventListener must be called on the
     * same reference the listener was added to; both stay null until onCreate attaches them.
     */
    private var routinesRef: DatabaseReference? = null
    private var valueEventListener: ValueEventListener? = null

    /**
     * Maps category keys to localized string resources so the UI follows the current app language.
     * Unknown categories are returned unchanged.
     */
    private fun getLocalizedCategoryName(category: String): String {
        // The keys must match the database category strings produced by the mapping in onCreate;
        // "Subject-wise", "General" and "All" have no entry and come back unchanged.
        return when (category) {
            "BCS Preparation" -> getString(R.string.cat_bcs_prep)
            "11-20th Grade" -> getString(R.string.cat_grade_prep)
            "Bank Jobs" -> getString(R.string.cat_bank_jobs)
            "Teacher" -> getString(R.string.cat_teacher_jobs)
            "Job Solution" -> getString(R.string.cat_job_solution)
            "BCS Model Test" -> getString(R.string.cat_bcs_model)
            "Free Exam" -> getString(R.string.cat_free_exam)
            else -> category
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Drawing edge to edge puts content under the system bars, which is why the insets
        // listener below pads the root view.
        enableEdgeToEdge()
        setContentView(R.layout.activity_routine)

        // Apply window insets
        val mainLayout = findViewById<View>(R.id.mainRoutine)
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Only left, top and right insets become padding; the bottom stays zero, so the
            // content may extend under a bottom navigation bar. Returning the insets passes them
            // on to child views.
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, 0)
            insets
        }

        // A missing extra becomes "General". The mapping below folds several display labels,
        // including non-Latin ones, into one database key each; any label it does not know passes
        // through unchanged and is used as the database child name.
        val intentCategory = intent.getStringExtra("CATEGORY_FILTER") ?: "General"
        
        // Map nav bar titles to DB categories if necessary
        val category = when(intentCategory) {
            "\u09b6\u09bf\u0995\u09cd\u09b7\u0995 \u09a8\u09bf\u09df\u09cb\u0997" -> "Teacher"
            "১১-২০ তম গ্রেডের প্রস্তুতি" -> "11-20th Grade"
            "11-20th Grade" -> "11-20th Grade"
            "Subject-wise" -> "Subject-wise"
            "\u09ac\u09bf\u09b7\u09df \u09ad\u09bf\u09a4\u09cd\u09a4\u09bf\u0995" -> "Subject-wise"
            "বিসিএস (BCS) প্রস্তুতি" -> "BCS Preparation"
            "BCS Preparation" -> "BCS Preparation"
            "BCS Model Test" -> "BCS Model Test"
            "বিসিএস মডেল টেস্ট" -> "BCS Model Test"
            "\u09ac\u09cd\u09af\u09be\u0982\u0995 \u09a8\u09bf\u09df\u09cb\u0997" -> "Bank Jobs"
            "Bank Jobs" -> "Bank Jobs"
            "Teacher" -> "Teacher"
            "Job Solution" -> "Job Solution"
            "জব সলিউশন" -> "Job Solution"
            "All" -> "All"
            "ফ্রি পরীক্ষা" -> "Free Exam"
            "Free Exam" -> "Free Exam"
            else -> intentCategory
        }

        // Setup Toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbarRoutine)
        // The toolbar must be installed as the action bar before supportActionBar is non-null for
        // the title and up-button calls.
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        
        val localizedCategory = getLocalizedCategoryName(category)
        // For "Bank Jobs" the title is the cat_bank_jobs string, a space, then the routine string;
        // "All" uses the single all_routines string instead.
        supportActionBar?.title = if (category == "All") getString(R.string.all_routines) else "$localizedCategory ${getString(R.string.routine)}"
        
        // Routing through the dispatcher lets any registered back callbacks run rather than just
        // finishing the activity.
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        val rv = findViewById<RecyclerView>(R.id.rvRoutines)
        val pb = findViewById<ProgressBar>(R.id.pbRoutine)
        val tvNo = findViewById<TextView>(R.id.tvNoRoutine)

        rv.layoutManager = LinearLayoutManager(this)
        
        // Setup SwipeRefreshLayout
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.primaryColor))
        // refreshData only times the indicator; the list itself is kept current by the persistent
        // listener attached below.
        swipeRefreshLayout.setOnRefreshListener {
            refreshData()
        }

        // Shown until the first callback; both loadRoutineData and every onCancelled below hide it
        // again.
        pb.visibility = View.VISIBLE
        
        // Use the category-specific node
        var ref = FirebaseDatabase.getInstance().getReference("routines")
        // "All" listens to the whole "routines" node; any other category listens to
        // routines/<category>/items, for example routines/Bank Jobs/items.
        if (category != "All") {
            ref = ref.child(category).child("items")
        }

        // addValueEventListener returns the listener it was given, so storing both here is what
        // lets onDestroy detach it later.
        routinesRef = ref
        valueEventListener = ref.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // When a specific category has no "items" data, the category node itself is read
                // once; loadRoutineData then uses its "items" child if present, otherwise treats
                // the category node's own children as routine entries.
                if (!snapshot.exists() && category != "All") {
                    // Fallback to the category node itself if its 'items' node is missing or empty
                    val fallbackRef = FirebaseDatabase.getInstance().getReference("routines").child(category)
                    fallbackRef.addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(fullSnapshot: DataSnapshot) {
                            loadRoutineData(fullSnapshot, pb, category, tvNo, rv)
                            swipeRefreshLayout.isRefreshing = false
                        }

                        // A failed read hides the spinner and refresh indicator without a message
                        // and leaves whatever list is already shown.
                        override fun onCancelled(error: DatabaseError) {
                            pb.visibility = View.GONE
                            swipeRefreshLayout.isRefreshing = false
                        }
                    })
                } else {
                    loadRoutineData(snapshot, pb, category, tvNo, rv)
                    swipeRefreshLayout.isRefreshing = false
                }
            }

            // Same quiet failure handling as the fallback read: no toast, the current adapter is
            // kept.
            override fun onCancelled(error: DatabaseError) {
                pb.visibility = View.GONE
                swipeRefreshLayout.isRefreshing = false
            }

            // Builds a list of (group key, active items) pairs; each call replaces the whole
            // adapter, so it runs again on every database change.
            private fun loadRoutineData(
                snapshot: DataSnapshot,
                pb: ProgressBar,
                category: String,
                tvNo: TextView,
                rv: RecyclerView
            ) {
                pb.visibility = View.GONE
                val groupedRoutines = ArrayList<Pair<String, ArrayList<RoutineItem>>>()
                
                // Check if this is the structured 'routines' node or a direct items node
                // For category='All', we target the parent 'routines' node.
                // For a specific category, we target the 'items' child within that category.
                val targetNode = if (category != "All" && snapshot.hasChild("items")) snapshot.child("items") else snapshot

                // Counts active items across all groups; zero switches to the empty-state text
                // even if some groups exist but were filtered empty.
                var totalFound = 0

                // If we are looking at the whole 'routines' node (category == "All")
                if (category == "All") {
                    // In "All" mode each child of "routines" is one category; its entries come
                    // from its "items" child when present, otherwise from the category node
                    // directly.
                    for (catSnap in targetNode.children) {
                        val items = ArrayList<RoutineItem>()
                        val itemsNode = if (catSnap.hasChild("items")) catSnap.child("items") else catSnap

                        // Structural keys such as category, status, description and latest_date
                        // are skipped here so metadata stored beside entries is not parsed as a
                        // routine; the category-specific branch below has no such skip.
                        for (child in itemsNode.children) {
                            // Skip structural fields
                            if (child.key == "items" || child.key == "category" || child.key == "status" || child.key == "description" || child.key == "latest_date") continue

                            val item = parseItem(child)
                            // The status check ignores case, so "ACTIVE" or "active" pass;
                            // parseItem defaults a missing status to "Active", so entries without
                            // a status are shown.
                            if (item != null && item.status.equals("Active", true)) {
                                items.add(item)
                                totalFound++
                            }
                        }
                        if (items.isNotEmpty()) {
                            // The group label is the raw database key, not the localized name from
                            // getLocalizedCategoryName.
                            groupedRoutines.add((catSnap.key ?: "General") to items)
                        }
                    }
                } else {
                    // Category-specific view
                    val items = ArrayList<RoutineItem>()
                    for (child in targetNode.children) {
                        val item = parseItem(child)
                        if (item != null && item.status.equals("Active", true)) {
                            items.add(item)
                            totalFound++
                        }
                    }
                    // The single group is labelled with the database category key used for the
                    // query.
                    if (items.isNotEmpty()) {
                        groupedRoutines.add(category to items)
                    }
                }

                // Clearing the adapter also removes a list shown by an earlier callback, for
                // example after all entries were deleted or deactivated.
                if (totalFound == 0) {
                    tvNo.visibility = View.VISIBLE
                    rv.adapter = null
                } else {
                    tvNo.visibility = View.GONE
                    // Each tap on a routine row is routed into startExamByRoutine.
                    rv.adapter = GroupedRoutineAdapter(groupedRoutines) { item ->
                        startExamByRoutine(item)
                    }
                }
            }
        })
    }

    /**
     * Returns null for children whose value is not a map (plain strings or numbers), or if the
     * cast throws. Missing fields become empty strings, except status, which becomes "Active"; the
     * entry's key becomes its id.
     */
    fun parseItem(child: DataSnapshot): RoutineItem? {
        return try {
            val itemMap = child.value as? Map<String, Any>
            if (itemMap != null) {
                RoutineItem(
                    id = child.key ?: "",
                    title = itemMap["title"]?.toString() ?: "",
                    date = itemMap["date"]?.toString() ?: "",
                    all_routine_link = itemMap["all_routine_link"]?.toString() ?: "",
                    routine_link = itemMap["routine_link"]?.toString() ?: "",
                    status = itemMap["status"]?.toString() ?: "Active"
                )
            } else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Null or empty URLs are ignored without feedback; a failure to start the view intent, such as
     * no app handling the URI, shows a short toast instead of crashing.
     */
    fun openLink(url: String?) {
        if (!url.isNullOrEmpty()) {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(this, "লিংকটি অবৈধ বা ওপেন করা সম্ভব নয়", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Posts to the main looper and clears the refresh indicator after 1000 ms; it does not issue
     * any database query itself.
     */
    private fun refreshData() {
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
             swipeRefreshLayout.isRefreshing = false
        }, 1000)
    }

    /**
     * Detaches the persistent listener so database updates stop reaching this activity's views;
     * single-value reads already in flight are not removed here.
     */
    override fun onDestroy() {
        super.onDestroy()
        valueEventListener?.let { routinesRef?.removeEventListener(it) }
    }

    /**
     * Resolution order: empty routine_link means a title search, an "http" prefix opens the
     * browser, a value with characters illegal in database keys is rejected, and anything else is
     * looked up as a key in "exams" and then "study_exams".
     */
    fun startExamByRoutine(item: RoutineItem) {
        val examId = item.routine_link.trim()
        val routineTitle = item.title.trim()

        val pb = findViewById<ProgressBar>(R.id.pbRoutine)
        pb.visibility = View.VISIBLE

        android.util.Log.d("RoutineActivity", "startExamByRoutine: examId='$examId', title='$routineTitle'")

        // ── Case 1: routine_link is empty → look the exam up by its title ────────
        if (examId.isEmpty()) {
            android.util.Log.d("RoutineActivity", "routine_link is empty, falling back to title search")
            Toast.makeText(this, "পরীক্ষা খোঁজা হচ্ছে...", Toast.LENGTH_SHORT).show()
            // Callbacks are wrapped in runOnUiThread, which runs them immediately when already on
            // the main thread, so the spinner and toasts are always updated on the UI thread.
            lookupExamByTitle(routineTitle, onFound = { exam ->
                runOnUiThread {
                    pb.visibility = View.GONE
                    android.util.Log.d("RoutineActivity", "Exam found: ${exam.name} (${exam.id})")
                    checkPackageAndStartExam(exam)
                }
            }, onNotFound = {
                runOnUiThread {
                    pb.visibility = View.GONE
                    val msg = if (examId.isEmpty()) {
                        "এই রুটিনে কোনো পরীক্ষা লিঙ্ক করা নেই।\nAdmin প্যানেল থেকে exam লিঙ্ক করুন।"
                    } else {
                        "\u09aa\u09b0\u09c0\u0995\u09cd\u09b7\u09be\u099f\u09bf \u09aa\u09be\u0993\u09af\u09bc\u09be \u09af\u09be\u09af\u09bc\u09a8\u09bf (ID: $examId)"
                    }
                    android.util.Log.w("RoutineActivity", "Exam NOT found: examId='$examId'")
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                }
            })
            return
        }

        // ── Case 2: routine_link starts with "http" → open in browser ────────────
        if (examId.startsWith("http")) {
            pb.visibility = View.GONE
            openLink(examId)
            return
        }

        // A database key can't hold . # $ [ ], so no exam has such an id
        if (examId.any { it in ".#$[]" }) {
            pb.visibility = View.GONE
            Toast.makeText(this, "পরীক্ষাটি পাওয়া যায়নি (ID: $examId)", Toast.LENGTH_LONG).show()
            return
        }

        // ── Case 3: Direct Firebase key lookup (study_exams or exams node) ───────
        android.util.Log.d("RoutineActivity", "Fetching exam by ID: $examId")
        // "exams" is checked first, so if the same key exists in both nodes the "exams" entry
        // wins.
        FirebaseDatabase.getInstance().getReference("exams").child(examId)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    if (snapshot.exists()) {
                        android.util.Log.d("RoutineActivity", "Found in 'exams' node")
                        // The node name is stored on the Exam and later decides which list
                        // activity opens.
                        val exam = parseExam(snapshot, "exams")
                        pb.visibility = View.GONE
                        if (exam != null) {
                            checkPackageAndStartExam(exam)
                        } else {
                            Toast.makeText(this@RoutineActivity, "পরীক্ষার তথ্য লোড করা যায়নি।", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        // Not in 'exams', try 'study_exams' node
                        FirebaseDatabase.getInstance().getReference("study_exams").child(examId)
                            .addListenerForSingleValueEvent(object : ValueEventListener {
                                // Only reached when the key was absent from "exams"; a missing key
                                // in both nodes ends with the not-found toast.
                                override fun onDataChange(studySnap: DataSnapshot) {
                                    if (studySnap.exists()) {
                                        android.util.Log.d("RoutineActivity", "Found in 'study_exams' node")
                                        val exam = parseExam(studySnap, "study_exams")
                                        pb.visibility = View.GONE
                                        if (exam != null) { checkPackageAndStartExam(exam) }
                                        else { Toast.makeText(this@RoutineActivity, "পরীক্ষার তথ্য লোড করা যায়নি।", Toast.LENGTH_SHORT).show() }
                                    } else {
                                        android.util.Log.w("RoutineActivity", "Exam NOT found in exams or study_exams for id: $examId")
                                        pb.visibility = View.GONE
                                        Toast.makeText(this@RoutineActivity, "পরীক্ষাটি পাওয়া যায়নি (ID: $examId)", Toast.LENGTH_LONG).show()
                                    }
                                }
                                // Read errors in either lookup hide the spinner and show a generic
                                // load-failure toast.
                                override fun onCancelled(e: DatabaseError) {
                                    pb.visibility = View.GONE
                                    Toast.makeText(this@RoutineActivity, "পরীক্ষা লোড করতে ব্যর্থ।", Toast.LENGTH_SHORT).show()
                                }
                            })
                    }
                }
                override fun onCancelled(e: DatabaseError) {
                    pb.visibility = View.GONE
                    Toast.makeText(this@RoutineActivity, "পরীক্ষা লোড করতে ব্যর্থ।", Toast.LENGTH_SHORT).show()
                }
            })
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // lookupExamByTitle: searches BOTH 'exams' AND 'study_exams' by title
    // ─────────────────────────────────────────────────────────────────────────────
    private fun lookupExamByTitle(
        title: String,
        onFound: (Exam) -> Unit,
        onNotFound: () -> Unit
    ) {
        // Downloads each whole node and scans it linearly, comparing cleanStr of each exam's name
        // with cleanStr of the routine title; the first match that parses wins, "exams" before
        // "study_exams", and any read error is reported as not found.
        val targetNorm = cleanStr(title)
        val db = FirebaseDatabase.getInstance()
        val examsRef      = db.getReference("exams")
        val studyExamsRef = db.getReference("study_exams")

        examsRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(examSnap: DataSnapshot) {
                for (child in examSnap.children) {
                    val childName = cleanStr(child.child("name").getSafeString())
                    if (childName == targetNorm) {
                        val exam = parseExam(child, "exams")
                        // The return leaves onDataChange at once, so the "study_exams" read is
                        // never started once an "exams" match parses.
                        if (exam != null) { onFound(exam); return }
                    }
                }
                // Started only after every "exams" child failed to match or parse.
                studyExamsRef.addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(studySnap: DataSnapshot) {
                        for (child in studySnap.children) {
                            val childName = cleanStr(child.child("name").getSafeString())
                            if (childName == targetNorm) {
                                val exam = parseExam(child, "study_exams")
                                if (exam != null) { onFound(exam); return }
                            }
                        }
                        onNotFound()
                    }
                    override fun onCancelled(e: DatabaseError) { onNotFound() }
                })
            }
            override fun onCancelled(e: DatabaseError) { onNotFound() }
        })
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // parseExam: converts a DataSnapshot → Exam object
    // ─────────────────────────────────────────────────────────────────────────────
    fun parseExam(examSnapshot: DataSnapshot, nodeName: String): Exam? {
        // A missing snapshot returns null before parsing; timeLimit and contentType pass explicit
        // fallback arguments (30 and "mcq") to their getters.
        if (!examSnapshot.exists()) return null
        return try {
            val id            = examSnapshot.key ?: ""
            val name          = examSnapshot.child("name").getSafeString()
            val category      = examSnapshot.child("category").getSafeString()
            val date          = examSnapshot.child("date").getSafeString()
            val status        = examSnapshot.child("status").getSafeString()
            val participants  = examSnapshot.child("participants").getSafeInt()
            val totalQuestions = examSnapshot.child("totalQuestions").getSafeInt()
            val timeLimit     = examSnapshot.child("timeLimit").getSafeInt(30)

            // Also handle maxAttempts field
            val maxAttempts   = examSnapshot.child("maxAttempts").getSafeInt()

            val pdfUrl        = examSnapshot.child("pdfUrl").getSafeString()

            // Blank entries are dropped from this and the image and cover lists; order follows the
            // database's child order.
            val pdfUrls = mutableListOf<String>()
            examSnapshot.child("pdfUrls").let { pdfsSnap ->
                if (pdfsSnap.exists()) {
                    pdfsSnap.children.forEach { pdfSnap ->
                        val url = pdfSnap.getSafeString()
                        if (url.isNotEmpty()) pdfUrls.add(url)
                    }
                }
            }

            val imageUrls = mutableListOf<String>()
            examSnapshot.child("imageUrls").let { imgsSnap ->
                if (imgsSnap.exists()) {
                    imgsSnap.children.forEach { imgSnap ->
                        val url = imgSnap.getSafeString()
                        if (url.isNotEmpty()) imageUrls.add(url)
                    }
                }
            }

            val coverUrls = mutableListOf<String>()
            examSnapshot.child("coverUrls").let { coversSnap ->
                if (coversSnap.exists()) {
                    coversSnap.children.forEach { covSnap ->
                        val url = covSnap.getSafeString()
                        if (url.isNotEmpty()) coverUrls.add(url)
                    }
                }
            }
            // The first cover URL is also passed separately, empty when there are no covers.
            val cUrl = if (coverUrls.isNotEmpty()) coverUrls[0] else ""

            val negMark       = examSnapshot.child("negativeMark").getSafeDouble()
            val syllabus      = examSnapshot.child("syllabus").getSafeString()
            val contentType   = examSnapshot.child("contentType").getSafeString("mcq")
            val articleContent= examSnapshot.child("articleContent").getSafeString()

            // Unlike the URL lists, one-liners with blank question or answer are still kept.
            val oneLiners = mutableListOf<OneLiner>()
            examSnapshot.child("oneLiners").let { ol ->
                if (ol.exists()) {
                    ol.children.forEach { s ->
                        val q = s.child("q").getSafeString()
                        val a = s.child("a").getSafeString()
                        oneLiners.add(OneLiner(q, a))
                    }
                }
            }

            // Arguments are positional, so their order must match Exam's constructor exactly;
            // swapping two String or Int parameters would still compile.
            Exam(
                id, name, category, date, status, participants, totalQuestions, timeLimit,
                maxAttempts
                , pdfUrl, pdfUrls, imageUrls, cUrl, coverUrls, negMark, nodeName,
                contentType, articleContent, oneLiners, syllabus
            )
        } catch (e: Exception) {
            // Any parsing exception yields null, which callers report with the "could not load"
            // toast.
            e.printStackTrace()
            null
        }
    }

    // Opens the exam list that matches the exam's node and category
    private fun checkPackageAndStartExam(exam: Exam) {
        // Only the exam's node and category are used; the intent carries the category filter, not
        // the exam id.
        if (exam.nodeName == "study_exams") {
            val intent = Intent(this, StudyExamActivity::class.java)
            intent.putExtra("CATEGORY_FILTER", exam.category)
            startActivity(intent)
        } else {
            val intent = Intent(this, FreeExamActivity::class.java)
            intent.putExtra("CATEGORY_FILTER", exam.category)
            startActivity(intent)
        }
    }

    /**
     * A true global "all_features_free" flag grants access without checking the user; otherwise
     * access needs a uid and users/<uid>/packageActive equal to true. Missing, non-boolean values
     * and read errors all report false.
     */
    private fun checkPackageStatus(uid: String?, onComplete: (Boolean) -> Unit) {
        val db = FirebaseDatabase.getInstance()
        db.getReference("settings/app_access/all_features_free")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    if (snapshot.getValue(Boolean::class.java) == true) { onComplete(true); return }
                    if (uid == null) { onComplete(false); return }
                    db.getReference("users/$uid/packageActive")
                        .addListenerForSingleValueEvent(object : ValueEventListener {
                            override fun onDataChange(s: DataSnapshot) { onComplete(s.getValue(Boolean::class.java) == true) }
                            override fun onCancelled(e: DatabaseError) { onComplete(false) }
                        })
                }
                override fun onCancelled(e: DatabaseError) { onComplete(false) }
            })
    }

    private fun showPackageDialog() {
        val dialog = android.app.Dialog(this)
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_package_required)
        dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
        // The dialog is sized to 92% of screen width and 85% of screen height, with a transparent
        // window background so the layout's own shape shows.
        val width  = (resources.displayMetrics.widthPixels * 0.92).toInt()
        val height = (resources.displayMetrics.heightPixels * 0.85).toInt()
        dialog.window?.setLayout(width, height)
        dialog.findViewById<com.google.android.material.button.MaterialButton>(R.id.btnBuyPackage)?.setOnClickListener {
            dialog.dismiss()
            startActivity(Intent(this, PackageActivity::class.java))
        }
        dialog.findViewById<com.google.android.material.button.MaterialButton>(R.id.btnDismissPackage)?.setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Reads users/<uid>/participatedExams/<examId>. Order matters: an unfinished exam with
     * attempts resumes without counting; otherwise non-Free exams at or over maxAttempts are
     * blocked, e.g. attempts 2 with maxAttempts 2 blocks; everything else gets the start dialog.
     */
    private fun proceedToStartExam(exam: Exam, uid: String?) {
        if (uid != null) {
            val db  = FirebaseDatabase.getInstance()
            val ref = db.getReference("users").child(uid)
                        .child("participatedExams").child(exam.id)
            ref.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snap: DataSnapshot) {
                    val attempts = snap.child("attemptsCount").getSafeInt(0)
                    val finished = snap.child("finished").getValue(Boolean::class.java) ?: false
                    when {
                        !finished && attempts > 0 -> startExamActivity(exam)   // resume
                        (exam.category != "Free Exam") && attempts >= exam.maxAttempts -> {
                            Toast.makeText(this@RoutineActivity,
                                "আপনার পরীক্ষা দেওয়া সর্বোচ্চ সীমা অতিক্রম হয়েছে!", Toast.LENGTH_SHORT).show()
                        }
                        else -> showStartDialog(exam, ref, attempts, exam.totalQuestions, exam.timeLimit)
                    }
                }
                override fun onCancelled(e: DatabaseError) {
                    // On a read error the dialog opens with a null reference, so continuing starts
                    // the exam without recording an attempt.
                    showStartDialog(exam, null, 0, exam.totalQuestions, exam.timeLimit)
                }
            })
        } else {
            // Without a uid there is no attempt tracking and the exam starts directly.
            startExamActivity(exam)
        }
    }

    /**
     * The totalQ and durationMins values fill the question-count and time rows; the dialog shows
     * the exam details and only counts an attempt when the user continues.
     */
    private fun showStartDialog(
        exam: Exam, ref: DatabaseReference?, currentAttempts: Int,
        totalQ: Int, durationMins: Int
    ) {
        val dialogView = android.view.LayoutInflater.from(this).inflate(R.layout.dialog_start_exam, null)
        val builder    = AlertDialog.Builder(this).setView(dialogView)
        val dialog     = builder.create()
        dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))

        dialogView.findViewById<TextView>(R.id.tvDialogExamName).text   = exam.name
        dialogView.findViewById<TextView>(R.id.tvDialogTotalQ).text     = "$totalQ টি"
        dialogView.findViewById<TextView>(R.id.tvDialogTime).text       = "$durationMins মিনিট"
        // Formatting with Locale.US keeps a dot decimal separator and two places, e.g. 0.25 shows
        // "0.25" and 0.5 shows "0.50".
        dialogView.findViewById<TextView>(R.id.tvDialogNegativeMark).text = String.format(java.util.Locale.US, "%.2f", exam.negativeMark)
        dialogView.findViewById<TextView>(R.id.tvDialogSyllabus).text   =
            if (exam.syllabus.isNotEmpty()) exam.syllabus else "\u09b8\u0995\u09b2 \u09ac\u09bf\u09b7\u09df"

        dialogView.findViewById<com.google.android.material.button.MaterialButton>(R.id.btnCancelExam)
            ?.setOnClickListener { dialog.dismiss() }

        dialogView.findViewById<com.google.android.material.button.MaterialButton>(R.id.btnContinueExam)
            ?.setOnClickListener {
                dialog.dismiss()
                // Writes the attempt count read earlier plus one without waiting for the write, so
                // the exam opens even if the write fails.
                ref?.child("attemptsCount")?.setValue(currentAttempts + 1)
                startExamActivity(exam)
            }
        dialog.show()
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // startExamActivity: routes to the correct Activity based on contentType/format
    // ─────────────────────────────────────────────────────────────────────────────
    fun startExamActivity(exam: Exam) {
        // Checks in order: "article", then "oneliner", then any PDF or image URLs, and otherwise
        // the question screen. Media exams send one extra set only: pdfUrls first, then the single
        // pdfUrl, then imageUrls, so an exam with both PDFs and images opens only the PDFs.
        if (exam.contentType == "article") {
            val intent = Intent(this, ArticleActivity::class.java)
            intent.putExtra("ARTICLE_TITLE",   exam.name)
            intent.putExtra("ARTICLE_CONTENT", exam.articleContent)
            intent.putExtra("ARTICLE_ID",      exam.id)
            intent.putExtra("NODE_NAME",       exam.nodeName)
            startActivity(intent)
        } else if (exam.contentType == "oneliner") {
            val intent = Intent(this, OneLinerActivity::class.java)
            intent.putExtra("ONELINER_TITLE", exam.name)
            intent.putExtra("EXAM_ID",        exam.id)
            intent.putExtra("NODE_NAME",      exam.nodeName)
            startActivity(intent)
        } else if (exam.imageUrls.isNotEmpty() || exam.pdfUrl.isNotEmpty() || exam.pdfUrls.isNotEmpty()) {
            val intent = Intent(this, ImageNoteActivity::class.java)
            if (exam.pdfUrls.isNotEmpty()) intent.putStringArrayListExtra("PDF_URLS", ArrayList(exam.pdfUrls))
            else if (exam.pdfUrl.isNotEmpty()) intent.putStringArrayListExtra("PDF_URLS", arrayListOf(exam.pdfUrl))
            else intent.putStringArrayListExtra("IMAGE_URLS", ArrayList(exam.imageUrls))
            intent.putExtra("NOTE_TITLE", exam.name)
            startActivity(intent)
        } else {
            // The question screen receives the time limit in minutes as parsed, so a missing
            // timeLimit arrives with whatever getSafeInt(30) yields.
            val intent = Intent(this, QuestionActivity::class.java)
            intent.putExtra("EXAM_NAME",     exam.name)
            intent.putExtra("EXAM_CATEGORY", exam.category)
            intent.putExtra("EXAM_ID",       exam.id)
            intent.putExtra("EXAM_TIME",     exam.timeLimit)
            intent.putExtra("NODE_NAME",     exam.nodeName)
            startActivity(intent)
        }
    }
}
