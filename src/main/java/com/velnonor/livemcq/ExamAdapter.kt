/*
 * Binds exam and reading-material items into RecyclerView rows and sends taps to the screens that
 * show them. onBindViewHolder gives each item one of two treatments. Exam rows get a status pill
 * and a button chosen from a date countdown and the status field. Items with images, PDFs, article
 * or one-liner content become reading rows handled by handleContentClick. Starting a non-study
 * exam goes through checkAndStartExam, an asynchronous package check for non-free categories, and
 * a one-time read of the exam's questions, with listener objects carrying the flow onward.
 * Progress figures arrive through updateProgressData, and each holder owns a main-thread countdown
 * that is stopped on rebind and on recycling.
 */
package com.velnonor.livemcq

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Adapter over a fixed list of Exam items. isHistory makes exam buttons open past results or merit
 * lists instead of starting an attempt, and viewMode picks between those two, with any value other
 * than "merit" treated as result.
 */
class ExamAdapter(
    val context: Context,
    private val examList: List<Exam>,
    private val isHistory: Boolean = false,
    private val viewMode: String = "result" // "result" or "merit"
) : RecyclerView.Adapter<ExamAdapter.ExamViewHolder>() {

    /**
     * Per-exam progress keyed by exam id; each inner map is read for "completedCount" and
     * "totalQuestions", and a missing key counts as zero.
     */
    private var progressData: Map<String, Map<String, Int>> = emptyMap()

    /**
     * Replaces the whole map rather than merging, then rebinds every row because any visible
     * exam's percentage may have changed.
     */
    fun updateProgressData(newProgress: Map<String, Map<String, Int>>) {
        this.progressData = newProgress
        notifyDataSetChanged()
    }

    /**
     * Holds the row views plus one countdown loop per row. The handler is bound to the main
     * looper, so the posted runnable runs on the UI thread.
     */
    class ExamViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvExamName: TextView = itemView.findViewById(R.id.tvExamName)
        val tvExamCategory: TextView = itemView.findViewById(R.id.tvExamCategory)
        val tvExamStatus: TextView = itemView.findViewById(R.id.tvExamStatus)
        val tvExamDate: TextView = itemView.findViewById(R.id.tvExamDate)
        val tvParticipants: TextView = itemView.findViewById(R.id.tvParticipants)
        val tvParticipantsLabel: TextView = itemView.findViewById(R.id.tvParticipantsLabel)
        val tvTotalQuestions: TextView = itemView.findViewById(R.id.tvTotalQuestions)
        val tvTotalQuestionsLabel: TextView = itemView.findViewById(R.id.tvTotalQuestionsLabel)
        val tvProgressPercent: TextView = itemView.findViewById(R.id.tvProgressPercent)
        val progressBarExam: android.widget.ProgressBar = itemView.findViewById(R.id.progressBarExam)
        val layoutProgress: LinearLayout = itemView.findViewById(R.id.layoutProgress)
        val layoutExamInternal: LinearLayout = itemView.findViewById(R.id.layoutExamInternal)
        val btnStartExam: MaterialButton = itemView.findViewById(R.id.btnStartExam)
        val tvCountdown: TextView = itemView.findViewById(R.id.tvCountdown)

        internal val handler = Handler(Looper.getMainLooper())
        /**
         * Only one countdown runnable is tracked per holder, so stopCountdown can remove exactly
         * the one that was posted.
         */
        private var runnable: Runnable? = null

        fun startCountdown(
            dateStr: String,
            getCountdownText: (String) -> String?,
            onFinish: () -> Unit
        ) {
            // Clearing the previous runnable first keeps a rebound holder from running two loops,
            // one of them for the item it showed before.
            stopCountdown()
            runnable = ExamAdapterExamViewHolderStartCountdownClosure(getCountdownText, dateStr, this, onFinish)
            handler.post(runnable!!)
        }

        /**
         * With no countdown running, this only leaves runnable null; otherwise it removes pending
         * posts of the tracked runnable and forgets it.
         */
        fun stopCountdown() {
            runnable?.let { handler.removeCallbacks(it) }
            runnable = null
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExamViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_exam, parent, false)
        return ExamViewHolder(view)
    }

    override fun onBindViewHolder(holder: ExamViewHolder, position: Int) {
        val exam = examList[position]
        holder.tvExamName.text = exam.name
        // Known English category keys map to string resources; any other category text is shown
        // unchanged.
        val categoryBangla = when (exam.category) {
            "Job Solution" -> context.getString(R.string.cat_job_solution)
            "11-20th Grade" -> context.getString(R.string.cat_grade_prep)
            "BCS Preparation" -> context.getString(R.string.cat_bcs_prep)
            "Subject-wise" -> context.getString(R.string.cat_subject_wise)
            "BCS Model Test" -> context.getString(R.string.cat_bcs_model)
            "Bank Jobs" -> context.getString(R.string.cat_bank_jobs)
            "Teacher" -> context.getString(R.string.cat_teacher_jobs)
            "Free Exam" -> context.getString(R.string.cat_free_exam)
            else -> exam.category
        }
        // Each space becomes a line break so a multi-word category stacks one word per line; an
        // unmapped "General Knowledge" shows as two lines.
        val displayCategory = categoryBangla.replace(" ", "\n")
        holder.tvExamCategory.text = displayCategory
        // Keeps only the text before the first "T", dropping the time part of an ISO-style value;
        // a value without "T" is shown whole.
        val displayDate = exam.date.split("T")[0]
        holder.tvExamDate.text = displayDate
        holder.tvTotalQuestions.text = "${exam.totalQuestions}টি"

        // Progress falls back to 0 % when the exam has no entry or its total is zero, so the
        // division below never sees a zero divisor.
        val examProgress = progressData[exam.id]
        if (examProgress != null) {
            val completed = examProgress["completedCount"] ?: 0
            val total = examProgress["totalQuestions"] ?: 0
            if (total > 0) {
                // Integer division truncates: 7 completed of 20 gives 700 / 20 = 35, shown as "35
                // %"; 1 of 3 gives 33.
                val percent = (completed * 100) / total
                holder.tvProgressPercent.text = "$percent %"
                holder.progressBarExam.progress = percent
            } else {
                holder.tvProgressPercent.text = "0 %"
                holder.progressBarExam.progress = 0
            }
        } else {
            holder.tvProgressPercent.text = "0 %"
            holder.progressBarExam.progress = 0
        }

        // Study exams show the question count and progress and hide participants, the date
        // container and the status pill; other exams get the opposite set. The date is hidden
        // through its parent view, so the whole container goes.
        val isStudy = (exam.nodeName == "study_exams")
        if (isStudy) {
            holder.tvParticipants.visibility = View.GONE
            holder.tvParticipantsLabel.visibility = View.GONE
            holder.tvTotalQuestions.visibility = View.VISIBLE
            holder.tvTotalQuestionsLabel.visibility = View.VISIBLE
            holder.layoutProgress.visibility = View.VISIBLE
            holder.progressBarExam.visibility = View.VISIBLE
            (holder.tvExamDate.parent as? View)?.visibility = View.GONE
            holder.tvExamStatus.visibility = View.GONE
        } else {
            holder.tvParticipants.visibility = View.VISIBLE
            holder.tvParticipantsLabel.visibility = View.VISIBLE
            holder.tvParticipants.text = context.getString(R.string.participants_count, exam.participants)
            holder.tvTotalQuestions.visibility = View.GONE
            holder.tvTotalQuestionsLabel.visibility = View.GONE
            holder.layoutProgress.visibility = View.GONE
            holder.progressBarExam.visibility = View.GONE
            (holder.tvExamDate.parent as? View)?.visibility = View.VISIBLE
            holder.tvExamStatus.visibility = View.VISIBLE
        }

        // The history button label depends only on viewMode.
        val historyBtnText = if (viewMode == "merit") context.getString(R.string.see_merit) else context.getString(R.string.see_result)

        // Items with no images or PDFs and a content type other than article or oneliner are exam
        // rows; all others are reading rows. Each branch resets listeners, icon and colours
        // because holders are reused for both kinds.
        if (exam.imageUrls.isEmpty() && exam.pdfUrl.isEmpty() && exam.pdfUrls.isEmpty() && exam.contentType != "article" && exam.contentType != "oneliner") {
            holder.layoutExamInternal.setBackgroundColor(ContextCompat.getColor(context, R.color.cardColor))
            // Exam rows respond only to their button, so any row click listener and icon left over
            // from a reading row are cleared.
            holder.itemView.setOnClickListener(null); holder.btnStartExam.icon = null
            // A non-null countdown text means the date parsed and still lies in the future.
            val countdownText = getCountdownText(exam.date)
            val isDraft = exam.status.equals("Draft", ignoreCase = true)
            // The upcoming state outranks status: a future date on a non-draft, non-study exam
            // disables the button and starts the countdown whatever the status says.
            if (countdownText != null && !isDraft && exam.nodeName != "study_exams") {
                holder.tvExamStatus.text = "আসন্ন"
                holder.tvExamStatus.setTextColor(Color.parseColor("#E91E63"))
                holder.tvExamStatus.setBackgroundResource(R.drawable.bg_pill_light_pink)
                holder.tvCountdown.visibility = View.GONE
                holder.btnStartExam.isEnabled = false
                holder.btnStartExam.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#607D8B"))
                // When the countdown finishes it stops itself and rebinds this position. The row
                // is then re-evaluated and, once the date has passed, falls through to the live or
                // archived branch.
                holder.startCountdown(exam.date, ExamAdapterCountdownTextClosure(this)) { holder.stopCountdown(); notifyItemChanged(holder.adapterPosition) }
            } else if (exam.status.equals("Active", ignoreCase = true) || exam.status.equals("Live", ignoreCase = true)) {
                holder.stopCountdown(); holder.tvCountdown.visibility = View.GONE
                holder.tvExamStatus.text = "লাইভ"; holder.tvExamStatus.setTextColor(Color.WHITE); holder.tvExamStatus.setBackgroundResource(R.drawable.bg_status_active)
                holder.btnStartExam.isEnabled = true; holder.btnStartExam.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#1A237E"))
                holder.btnStartExam.text = if (isHistory) historyBtnText else context.getString(if (exam.nodeName == "study_exams") R.string.start_study_btn else R.string.start_exam_btn)
            } else {
                // Drafts and any other status land here, and only drafts disable the button.
                holder.stopCountdown(); holder.tvCountdown.visibility = View.GONE
                holder.tvExamStatus.text = if (isDraft) "ড্রাফট" else "আর্কাইভ"; holder.tvExamStatus.setTextColor(ContextCompat.getColor(context, R.color.text_medium)); holder.tvExamStatus.setBackgroundResource(R.drawable.bg_status_draft)
                holder.btnStartExam.isEnabled = !isDraft; holder.btnStartExam.backgroundTintList = ColorStateList.valueOf(if (isDraft) Color.LTGRAY else Color.parseColor("#1A237E"))
                holder.btnStartExam.text = if (isDraft) "অপ্রকাশিত" else if (isHistory) historyBtnText else if (exam.nodeName == "study_exams") context.getString(R.string.start_study_btn) else "অনুশীলন করুন"
            }
            // History rows open the merit or result screen chosen by viewMode; other rows go
            // through checkAndStartExam.
            holder.btnStartExam.setOnClickListener {
                if (isHistory) {
                    if (viewMode == "merit") { val intent = Intent(context, MeritListActivity::class.java); intent.putExtra("EXAM_NAME", exam.name); intent.putExtra("EXAM_CATEGORY", exam.category); intent.putExtra("TOTAL_QUESTIONS", exam.totalQuestions); intent.putExtra("NODE_NAME", exam.nodeName); context.startActivity(intent) }
                    else { val intent = Intent(context, ResultActivity::class.java); intent.putExtra("IS_HISTORY", true); intent.putExtra("EXAM_NAME", exam.name); intent.putExtra("EXAM_CATEGORY", exam.category); intent.putExtra("EXAM_ID", exam.id); intent.putExtra("NODE_NAME", exam.nodeName); context.startActivity(intent) }
                } else { checkAndStartExam(exam) }
            }
        } else {
            // The pill and button label follow contentType, and anything other than article or
            // oneliner is treated as a note; all three use the same icon.
            if (exam.contentType == "article") { holder.tvExamStatus.text = "আর্টিকেল"; holder.btnStartExam.text = "আর্টিকেল পড়ুন"; holder.btnStartExam.icon = context.getDrawable(R.drawable.ic_book_magazine) }
            else if (exam.contentType == "oneliner") { holder.tvExamStatus.text = "Q&A"; holder.btnStartExam.text = "এক কথায় উত্তর"; holder.btnStartExam.icon = context.getDrawable(R.drawable.ic_book_magazine) }
            else { holder.tvExamStatus.text = "নোট"; holder.btnStartExam.text = "নোট পড়ুন"; holder.btnStartExam.icon = context.getDrawable(R.drawable.ic_book_magazine) }
            holder.tvExamStatus.setBackgroundResource(R.drawable.bg_pill_light_indigo); holder.tvExamStatus.setTextColor(Color.parseColor("#3F51B5"))
            holder.btnStartExam.iconGravity = MaterialButton.ICON_GRAVITY_TEXT_START; holder.btnStartExam.isEnabled = true
            holder.layoutProgress.visibility = View.GONE; holder.progressBarExam.visibility = View.GONE; holder.tvTotalQuestions.visibility = View.GONE; holder.tvTotalQuestionsLabel.visibility = View.GONE; holder.tvParticipants.visibility = View.GONE; holder.tvParticipantsLabel.visibility = View.GONE; holder.layoutExamInternal.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryLightColor))
            // Both the whole row and the button open the content.
            holder.itemView.setOnClickListener { handleContentClick(exam) }
            holder.btnStartExam.setOnClickListener { handleContentClick(exam) }
        }
    }

    /**
     * Opens the screen that matches contentType, passing the title plus id and node name where
     * that screen takes them.
     */
    private fun handleContentClick(exam: Exam) {
        if (exam.contentType == "article") {
            val intent = Intent(context, ArticleActivity::class.java); intent.putExtra("ARTICLE_TITLE", exam.name); intent.putExtra("ARTICLE_CONTENT", exam.articleContent)
            intent.putExtra("ARTICLE_ID", exam.id); intent.putExtra("NODE_NAME", exam.nodeName); context.startActivity(intent)
        } else if (exam.contentType == "oneliner") {
            val intent = Intent(context, OneLinerActivity::class.java); intent.putExtra("ONELINER_TITLE", exam.name)
            intent.putExtra("EXAM_ID", exam.id); intent.putExtra("NODE_NAME", exam.nodeName); context.startActivity(intent)
        } else {
            val intent = Intent(context, ImageNoteActivity::class.java)
            // A pdfUrls list is preferred, then a single pdfUrl wrapped in a one-element list,
            // then imageUrls. Only one of the PDF_URLS and IMAGE_URLS extras is ever set.
            if (exam.pdfUrls.isNotEmpty()) { intent.putStringArrayListExtra("PDF_URLS", ArrayList(exam.pdfUrls)) }
            else if (exam.pdfUrl.isNotEmpty()) { val pdfList = ArrayList<String>(); pdfList.add(exam.pdfUrl); intent.putStringArrayListExtra("PDF_URLS", pdfList) }
            else { intent.putStringArrayListExtra("IMAGE_URLS", ArrayList(exam.imageUrls)) }
            intent.putExtra("NOTE_TITLE", exam.name); context.startActivity(intent)
        }
    }

    private fun checkAndStartExam(exam: Exam) {
        // Study exams open QuestionActivity at once and skip both the sign-in lookup and the
        // package check.
        if (exam.nodeName == "study_exams") { val intent = Intent(context, QuestionActivity::class.java); intent.putExtra("EXAM_NAME", exam.name); intent.putExtra("EXAM_CATEGORY", exam.category); intent.putExtra("EXAM_ID", exam.id); intent.putExtra("EXAM_TIME", exam.timeLimit); intent.putExtra("NODE_NAME", exam.nodeName); context.startActivity(intent); return }
        // uid is null when no user is signed in and is passed on as it is.
        val currentUser = FirebaseAuth.getInstance().currentUser; val uid = currentUser?.uid
        // The "Free Exam" category, matched ignoring case, skips the package check; other
        // categories wait for the asynchronous result before continuing.
        if (exam.category.equals("Free Exam", ignoreCase = true)) { proceedToStartExam(exam, uid) }
        else { checkPackageStatus(uid) { isSubscribed -> if (isSubscribed) proceedToStartExam(exam, uid) else showPackageDialog() } }
    }

    private fun checkPackageStatus(uid: String?, onComplete: (Boolean) -> Unit) {
        // Performs one read of the all_features_free setting. The listener receives onComplete,
        // uid and db and decides what to pass to onComplete.
        val db = FirebaseDatabase.getInstance(); db.getReference("settings/app_access/all_features_free").addListenerForSingleValueEvent(ExamAdapterCheckPackageStatusClosure(onComplete, uid, db))
    }

    /**
     * The transparent window background lets the layout's own background show. The dialog is sized
     * to 92% of screen width and 85% of height, so a 1080 px wide screen gives 993 px after
     * truncation. Buy dismisses the dialog before opening PackageActivity.
     */
    internal fun showPackageDialog() { val dialog = Dialog(context); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); dialog.setContentView(R.layout.dialog_package_required); dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)); dialog.window?.setLayout((dialog.context.resources.displayMetrics.widthPixels * 0.92).toInt(), (dialog.context.resources.displayMetrics.heightPixels * 0.85).toInt()); dialog.findViewById<Button>(R.id.btnBuyPackage).setOnClickListener { dialog.dismiss(); context.startActivity(Intent(context, PackageActivity::class.java)) }; dialog.findViewById<Button>(R.id.btnDismissPackage).setOnClickListener { dialog.dismiss() }; dialog.show() }

    /**
     * Reads <nodeName>/<id>/questions once; the listener receives uid, the exam and this adapter
     * to continue from there.
     */
    private fun proceedToStartExam(exam: Exam, uid: String?) { val examQuestionsRef = FirebaseDatabase.getInstance().getReference(exam.nodeName).child(exam.id).child("questions")
        examQuestionsRef.addListenerForSingleValueEvent(ExamAdapterProceedToStartExamClosure(uid, exam, this))
    }

    /**
     * Returns null for an empty or unparsable date, or one that is not in the future; otherwise it
     * returns the remaining time as text.
     */
    internal fun getCountdownText(dateStr: String): String? {
        if (dateStr.isEmpty()) return null
        // Patterns are tried in order and the first successful parse wins. The date-time pattern
        // comes before the date-only one because SimpleDateFormat.parse ignores trailing text, so
        // "yyyy-MM-dd" would also accept an ISO date-time and drop its time.
        val formats = listOf(SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH), SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH), SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.ENGLISH), SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH))
        var examDate: Date? = null
        for (format in formats) { try { examDate = format.parse(dateStr); if (examDate != null) break } catch (e: Exception) {} }
        // A zero or negative difference means the exam time has been reached, which ends the
        // upcoming state.
        if (examDate == null) return null; val currentTime = System.currentTimeMillis(); val diff = examDate.time - currentTime; if (diff <= 0) return null
        // Each unit is the remainder after the larger ones; 90,061,000 ms gives 1 day, 25 % 24 = 1
        // hour, 1501 % 60 = 1 minute and 90061 % 60 = 1 second.
        val days = diff / (1000 * 60 * 60 * 24); val hours = (diff / (1000 * 60 * 60)) % 24; val minutes = (diff / (1000 * 60)) % 60; val seconds = (diff / 1000) % 60
        // The largest non-zero unit picks the format, so under an hour only minutes and seconds
        // are shown.
        return if (days > 0) "$days দিন $hours ঘ: $minutes মি: $seconds সে:" else if (hours > 0) "$hours ঘণ্টা $minutes মি: $seconds সে:" else "$minutes মিনিট $seconds সেকেন্ড" }

    /**
     * totalQ and durationMins are only displayed; the activity launched on continue gets
     * exam.timeLimit as its time.
     */
    internal fun showStartDialog(exam: Exam, ref: DatabaseReference?, currentAttempts: Int, totalQ: Int, durationMins: Int) {
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_start_exam, null); val builder = AlertDialog.Builder(context); builder.setView(dialogView); val dialog = builder.create(); dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The negative mark is shown only when it is above zero, and an empty syllabus is replaced
        // by fixed text; otherwise the fixed placeholder text is shown.
        dialogView.findViewById<TextView>(R.id.tvDialogExamName).text = exam.name; dialogView.findViewById<TextView>(R.id.tvDialogTotalQ).text = totalQ.toString(); dialogView.findViewById<TextView>(R.id.tvDialogTime).text = "$durationMins ${context.getString(R.string.minutes)}"; dialogView.findViewById<TextView>(R.id.tvDialogNegativeMark).text = if (exam.negativeMark > 0) "${exam.negativeMark}" else "নেই"; dialogView.findViewById<TextView>(R.id.tvDialogSyllabus).text = if (exam.syllabus.isNotEmpty()) exam.syllabus else "সকল বিষয়"
        // Continue writes attemptsCount as currentAttempts + 1 when ref is non-null and opens
        // QuestionActivity without waiting for that write to finish.
        dialogView.findViewById<Button>(R.id.btnCancelExam).setOnClickListener { dialog.dismiss() }; dialogView.findViewById<Button>(R.id.btnContinueExam).setOnClickListener { dialog.dismiss(); ref?.child("attemptsCount")?.setValue(currentAttempts + 1); val intent = Intent(context, QuestionActivity::class.java); intent.putExtra("EXAM_NAME", exam.name); intent.putExtra("EXAM_CATEGORY", exam.category); intent.putExtra("EXAM_ID", exam.id); intent.putExtra("EXAM_TIME", exam.timeLimit); intent.putExtra("NODE_NAME", exam.nodeName); context.startActivity(intent) }
        dialog.show()
    }

    /**
     * Stopping here keeps a pooled holder from ticking for an item it no longer shows.
     */
    override fun onViewRecycled(holder: ExamViewHolder) { super.onViewRecycled(holder); holder.stopCountdown() }
    override fun getItemCount(): Int = examList.size
}
