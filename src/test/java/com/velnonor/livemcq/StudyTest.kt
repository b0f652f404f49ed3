/*
 * Drives the study screens under Robolectric, from the home cards and the search box through the
 * subject grids, the filtered study list, practice questions, articles, notes and one-liners. Each
 * test starts from an empty database with a newly signed-up user, seeds content with
 * TestSupport.put, and opens an activity. It then follows each tap by taking the intent the tapped
 * screen started (next) and opening it with open. Database effects such as the streak, progress
 * and favorites are checked with TestSupport.read once TestSupport.idle has run the callbacks
 * posted to the main looper. Several tests end with TestSupport.leave, which checks that the
 * destroyed screens left no value listeners at the paths they watched.
 */
package com.velnonor.livemcq

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Study: subjects, the study list and practice, articles, notes, one-liners and search. */
@RunWith(RobolectricTestRunner::class)
class StudyTest {
    /**
     * Id of the account signed up before each test; the users/$uid paths that the tests read are
     * built from it.
     */
    private lateinit var uid: String

    @Before
    fun setUp() {
        // Reset has to come before signUp: reset drops the auth and database singletons, so an
        // account made before it would sit in an instance the app no longer sees.
        TestSupport.reset()
        uid = TestSupport.signUp("rahim@example.com")
    }

    /**
     * Loads the activity class named by the intent's component by reflection and runs it through
     * setup(). It then idles the main looper so that data posted by the screen's loads is bound
     * before any assertion. The intent needs an explicit component, or the !! throws.
     */
    private fun open(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get().also { TestSupport.idle() }

    /**
     * The extras go into a Bundle through bundleOf, so each value must be a type it accepts, such
     * as the String and Boolean extras used here.
     */
    private inline fun <reified T : Activity> open(vararg extras: Pair<String, Any>): Activity =
        open(Intent(RuntimeEnvironment.getApplication(), T::class.java).putExtras(bundleOf(*extras)))

    /** The screen the tap started, opened with the extras it was given. */
    private fun next(from: Activity): Intent = shadowOf(from).nextStartedActivity

    /** Waits for [count] rows when given (a ListAdapter diffs in the background), lays the list out and returns row [pos]. */
    private fun row(rv: RecyclerView, pos: Int, count: Int? = null): View {
        // When count is given, this runs up to 100 rounds of a 20 ms sleep plus an idle while the
        // adapter's count differs, about two seconds at most. Once the count matches, the
        // remaining rounds do nothing. It never fails by itself: a count that never arrives shows
        // up later as a null holder or a failed assertion.
        repeat(100) { if (count != null && rv.adapter!!.itemCount != count) { Thread.sleep(20); TestSupport.idle() } }
        // An exact 1080 by 20000 size gives every row of these short lists a bound view holder; a
        // row left unlaid would have no holder, and the !! on the return line would throw.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 20000)
        return rv.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    private fun tap(rv: RecyclerView, pos: Int, id: Int = View.NO_ID) {
        // With an id, the click goes to that child of the row; with View.NO_ID it goes to the
        // whole row.
        row(rv, pos).let { if (id == View.NO_ID) it else it.findViewById(id) }.performClick()
        TestSupport.idle()
    }

    /**
     * Every question gets the same four options; correct is the letter of the right one, so
     * q("বিভাগ কয়টি?", "B", …) makes option B correct.
     */
    private fun q(text: String, correct: String = "A", explanation: String = "") =
        mapOf("question" to text, "optionA" to "ঢাকা", "optionB" to "খুলনা", "optionC" to "রাজশাহী", "optionD" to "সিলেট", "correctAnswer" to correct, "explanation" to explanation)

    @Test
    fun subjectsLeadToSubCategoriesAndStudyLists() {
        val home = open<MainActivity>()
        home.findViewById<View>(R.id.cardStudySubject).performClick()
        val grid = open(next(home))
        val rv = grid.findViewById<RecyclerView>(R.id.rvSubjectGrid)
        assertEquals(11, rv.adapter!!.itemCount)

        tap(rv, 0) // বাংলা ব্যাকরণ ও সাহিত্য
        // Opening a subject is expected to start a new user's streak at 1.
        assertEquals(1L, TestSupport.read("users/$uid/currentStreak"))
        val sub = open(next(grid))
        assertEquals(StudySubCategoryGridActivity::class.java, sub.javaClass)
        val subRv = sub.findViewById<RecyclerView>(R.id.rvSubjectGrid)
        // Reads rows 0 and 1 and keeps only texts longer than one character, leaving the two
        // sub-category names in row order.
        assertEquals(listOf("বাংলা সাহিত্য", "বাংলা ব্যাকরণ"), (0..1).flatMap { TestSupport.texts(row(subRv, it)) }.filter { it.length > 1 })
        tap(subRv, 1)
        next(sub).let { assertEquals(StudyExamActivity::class.java.name, it.component!!.className); assertEquals("বাংলা ব্যাকরণ", it.getStringExtra("CATEGORY_FILTER")) }

        // Row 7 has no sub-categories, so the tap is expected to go straight to the study list
        // filtered by the subject itself.
        tap(rv, 7) // ভূগোল has no sub-categories
        next(grid).let { assertEquals(StudyExamActivity::class.java.name, it.component!!.className); assertEquals("ভূগোল", it.getStringExtra("CATEGORY_FILTER")) }
    }

    @Test
    fun studyListOpensEachContentTypeAndPracticeShowsProgress() {
        // Six sets are seeded, five in ভূগোল and e6 in গণিত, so the filtered list has 5 rows. Only
        // e1 carries a status, yet all five are expected.
        TestSupport.put("study_exams", mapOf(
            "e1" to mapOf("name" to "রাজধানী সেট", "category" to "ভূগোল", "status" to "Active", "contentType" to "mcq",
                "questions" to mapOf("q1" to q("বাংলাদেশের রাজধানী?"), "q2" to q("বিভাগ কয়টি?", "B", "আটটি বিভাগ"))),
            "e2" to mapOf("name" to "নদী", "category" to "ভূগোল", "contentType" to "article", "articleContent" to "পদ্মা বড় নদী"),
            "e3" to mapOf("name" to "এক কথায়", "category" to "ভূগোল", "contentType" to "oneliner"),
            "e4" to mapOf("name" to "মানচিত্র", "category" to "ভূগোল", "contentType" to "pdf", "pdfUrls" to listOf("https://x/m1.pdf", "https://x/m2.pdf")),
            "e5" to mapOf("name" to "ছবি", "category" to "ভূগোল", "contentType" to "images", "imageUrls" to listOf("https://x/1.png")),
            "e6" to mapOf("name" to "অন্য", "category" to "গণিত")))
        val list = open<StudyExamActivity>("CATEGORY_FILTER" to "ভূগোল")
        val rv = list.findViewById<RecyclerView>(R.id.recyclerViewStudyExams)
        assertEquals(5, rv.adapter!!.itemCount)

        // Rows follow the seeded order e1 to e5, so position 1 is the article, 2 the one-liner, 3
        // the PDF set and 4 the image set.
        tap(rv, 1, R.id.btnStartExam)
        next(list).let { assertEquals(ArticleActivity::class.java.name, it.component!!.className); assertEquals("e2", it.getStringExtra("ARTICLE_ID")); assertEquals("পদ্মা বড় নদী", it.getStringExtra("ARTICLE_CONTENT")) }
        tap(rv, 2, R.id.btnStartExam)
        next(list).let { assertEquals(OneLinerActivity::class.java.name, it.component!!.className); assertEquals("e3", it.getStringExtra("EXAM_ID")) }
        tap(rv, 3, R.id.btnStartExam)
        next(list).let { assertEquals(ImageNoteActivity::class.java.name, it.component!!.className); assertEquals(listOf("https://x/m1.pdf", "https://x/m2.pdf"), it.getStringArrayListExtra("PDF_URLS")) }
        tap(rv, 4, R.id.btnStartExam)
        assertEquals(listOf("https://x/1.png"), next(list).getStringArrayListExtra("IMAGE_URLS"))
        // The article's row bound again to the MCQ set: a tap on the card no longer opens the article
        (rv.adapter as ExamAdapter).onBindViewHolder(rv.findViewHolderForAdapterPosition(1) as ExamAdapter.ExamViewHolder, 0)
        rv.findViewHolderForAdapterPosition(1)!!.itemView.performClick(); TestSupport.idle()
        // Each next() call consumed the intent it returned, so null here means the card tap
        // started nothing new.
        assertNull(shadowOf(list).nextStartedActivity)

        tap(rv, 0, R.id.btnStartExam)
        val practice = open(next(list))
        assertEquals(QuestionActivity::class.java, practice.javaClass)
        // Practice mode is expected to hide the timer.
        assertEquals(View.GONE, practice.findViewById<View>(R.id.tvTimer).visibility)
        val qs = practice.findViewById<RecyclerView>(R.id.rvQuestions)
        // Waits until both of e1's questions are bound before toggling the answers.
        row(qs, 1, 2)
        // Showing all correct answers marks the correct option of an unanswered question
        (qs.adapter as QuestionAdapter).toggleAnswers()
        assertEquals(View.VISIBLE, row(qs, 1).findViewById<View>(R.id.ivRadioB).visibility)
        (qs.adapter as QuestionAdapter).toggleAnswers()
        tap(qs, 0, R.id.layoutOptionB) // a wrong answer: the correct one is shown with it
        tap(qs, 0, R.id.btnStudyAnswer) // revealing an answered question counts it once
        // After one wrong answer and a reveal on the same question, one of the two questions
        // counts as completed.
        assertEquals(mapOf("completedCount" to 1L, "totalQuestions" to 2L), TestSupport.read("users/$uid/study_progress/e1"))
        tap(qs, 1, R.id.btnStudyAnswer)
        tap(qs, 1, R.id.btnStudyExplanation)
        assertTrue(TestSupport.texts(row(qs, 1)).contains("আটটি বিভাগ"))
        tap(qs, 1, R.id.btnStudyBookmark)
        assertEquals("বিভাগ কয়টি?", TestSupport.read("users/$uid/favorites/questions/q2/question"))
        // The counter reads completed over total, and both questions are now done.
        assertEquals("2/2", TestSupport.texts(practice).first { it.contains("/") })
        assertEquals(2L, TestSupport.read("users/$uid/study_progress/e1/completedCount"))

        // Back on the list, row 0 shows the progress as a percentage: 2 completed of 2 gives 100
        // %.
        assertTrue(TestSupport.texts(row(rv, 0)).contains("100 %"))
        // The first leave destroys the list screen and the second only counts listeners, so the
        // sum is zero only when neither path still has one.
        assertEquals(0, TestSupport.leave("study_exams", list) + TestSupport.leave("users/$uid/study_progress"))
    }

    @Test
    fun articleIsReadAndBookmarked() {
        TestSupport.put("study_exams/a1", mapOf("name" to "মুক্তিযুদ্ধ", "category" to "বাংলাদেশ", "contentType" to "article", "articleContent" to "১৯৭১ সালে"))
        val list = open<StudyExamActivity>("CATEGORY_FILTER" to "বাংলাদেশ")
        tap(list.findViewById(R.id.recyclerViewStudyExams), 0)
        val article = open(next(list))
        assertTrue(TestSupport.texts(article).containsAll(listOf("মুক্তিযুদ্ধ", "১৯৭১ সালে")))

        article.findViewById<View>(R.id.fabBookmark).performClick(); TestSupport.idle()
        // The first tap on the bookmark button stores the article's id, title and content under
        // its own key.
        assertEquals(mapOf("id" to "a1", "title" to "মুক্তিযুদ্ধ", "content" to "১৯৭১ সালে"), TestSupport.read("users/$uid/favorites/articles/a1"))
        article.findViewById<View>(R.id.fabBookmark).performClick(); TestSupport.idle()
        // The second tap removes the favorite and reports it with a toast.
        assertNull(TestSupport.read("users/$uid/favorites/articles/a1"))
        assertEquals("ফেভারিট থেকে সরানো হয়েছে", ShadowToast.getTextOfLatestToast())
        assertEquals(0, TestSupport.leave("users/$uid/favorites/articles/a1", article))
    }

    @Test
    fun notesListedAsCardsInPartsAndOpenedAsPages() {
        TestSupport.put("study_exams", mapOf(
            "n1" to mapOf("name" to "ব্যাকরণ নোট", "category" to "বাংলা", "imageUrls" to listOf("https://x/1.png", "https://x/2.png")),
            "n2" to mapOf("name" to "গণিত নোট", "category" to "গণিত", "pdfUrl" to "https://x/g.pdf")))
        val home = open<MainActivity>()
        home.findViewById<View>(R.id.cardStudyNotes).performClick()
        val notes = open(next(home))
        val rv = notes.findViewById<RecyclerView>(R.id.recyclerViewStudyExams)
        // n1's two image URLs come out as two parts, one image each, and n2 adds one row, so 3
        // rows in all: n1 part 1, n1 part 2, then n2.
        assertEquals(3, rv.adapter!!.itemCount)

        tap(rv, 2)
        // A single pdfUrl field is expected to arrive as a one-element PDF_URLS list, with the
        // note's name as its title.
        next(notes).let { assertEquals(listOf("https://x/g.pdf"), it.getStringArrayListExtra("PDF_URLS")); assertEquals("গণিত নোট", it.getStringExtra("NOTE_TITLE")) }
        tap(rv, 1)
        val intent = next(notes)
        assertEquals("ব্যাকরণ নোট - পার্ট 2", intent.getStringExtra("NOTE_TITLE"))
        assertEquals(listOf("https://x/2.png"), intent.getStringArrayListExtra("IMAGE_URLS"))

        // PDF pages can't be rendered here: PdfRenderer's pdfium call (PdfDocumentProxy.createFromFd) is native and
        // Robolectric 4.18.1 has neither a shadow nor a native runtime for it, so only image notes are opened.
        val page = open(intent)
        // Part 2 holds one image, so the page list has one page and the spinner is hidden once it
        // is loaded.
        assertEquals(1, page.findViewById<RecyclerView>(R.id.rvNotePages).adapter!!.itemCount)
        assertEquals(View.GONE, page.findViewById<View>(R.id.progressBar).visibility)
        assertTrue(TestSupport.texts(page).contains("ব্যাকরণ নোট - পার্ট 2"))
    }

    @Test
    fun oneLinersListedAndBookmarked() {
        TestSupport.put("study_exams/o1", mapOf("name" to "এক কথায়", "category" to "সাধারণ", "contentType" to "oneliner",
            "oneLiners" to listOf(mapOf("q" to "বৃহত্তম গ্রহ?", "a" to "বৃহস্পতি"), mapOf("q" to "লাল গ্রহ?", "a" to "মঙ্গল"), mapOf("q" to "অসম্পূর্ণ"))))
        val list = open<StudyExamActivity>("CATEGORY_FILTER" to "সাধারণ")
        tap(list.findViewById(R.id.recyclerViewStudyExams), 0)
        val screen = open(next(list))
        val rv = screen.findViewById<RecyclerView>(R.id.rvOneLiners)
        // Three one-liners are seeded but the third has no "a", so only two rows are expected.
        assertEquals(2, rv.adapter!!.itemCount)
        assertEquals(listOf("প্রশ্ন: লাল গ্রহ?", "উত্তর: মঙ্গল"), TestSupport.texts(row(rv, 1)))

        // The favorite key is the set id, an underscore and String.hashCode of the question text,
        // so one question in one set always maps to the same node.
        val key = "o1_${"লাল গ্রহ?".hashCode()}"
        tap(rv, 1, R.id.ivBookmark)
        val fav = TestSupport.read("users/$uid/favorites/oneliners/$key") as Map<*, *>
        assertEquals(listOf(key, "o1", "এক কথায়", "লাল গ্রহ?", "মঙ্গল"), listOf("id", "examId", "examTitle", "q", "a").map { fav[it] })
        // The timestamp has to be stored as a Long.
        assertTrue(fav["timestamp"] is Long)
        tap(rv, 1, R.id.ivBookmark)
        assertNull(TestSupport.read("users/$uid/favorites/oneliners/$key"))
        // Row 0 bound again to the second one-liner: bookmarking the first one leaves its heart empty
        val holder = rv.findViewHolderForAdapterPosition(0) as OneLinerAdapter.ViewHolder
        (rv.adapter as OneLinerAdapter).onBindViewHolder(holder, 1); TestSupport.idle()
        TestSupport.put("users/$uid/favorites/oneliners/o1_${"বৃহত্তম গ্রহ?".hashCode()}", mapOf("q" to "বৃহত্তম গ্রহ?"))
        assertEquals(R.drawable.ic_heart_favorite, shadowOf(holder.ivBookmark.drawable).createdFromResId)
        // Destroying the one-liner screen must leave no listener on the favorite's path.
        assertEquals(0, TestSupport.leave("users/$uid/favorites/oneliners/$key", screen))

        // Opened with only a title and no EXAM_ID, the screen is expected to show the no-data
        // toast and an empty list.
        val missing = open<OneLinerActivity>("ONELINER_TITLE" to "এক কথায়")
        assertEquals("ডেটা পাওয়া যায়নি", ShadowToast.getTextOfLatestToast())
        assertEquals(0, missing.findViewById<RecyclerView>(R.id.rvOneLiners).adapter!!.itemCount)
    }

    @Test
    fun searchFindsStudyAndExamQuestions() {
        TestSupport.put("study_exams/s1/questions/q1", q("বাংলাদেশের রাজধানী কোথায়?"))
        TestSupport.put("exams/x1/questions/q9", q("ভারতের রাজধানী কোথায়?"))
        val home = open<MainActivity>()
        // Firing the search action on the home box opens the search screen, which finds one
        // question in study_exams and one in exams.
        home.findViewById<EditText>(R.id.etSearch).apply { setText("রাজধানী"); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        val search = open(next(home))
        val rv = search.findViewById<RecyclerView>(R.id.rvSearchResults)
        assertEquals(2, rv.adapter!!.itemCount)
        val input = search.findViewById<EditText>(R.id.etSearchInput)
        val noData = search.findViewById<View>(R.id.llNoSearchData)

        // A query of only spaces leaves the earlier results visible and no spinner running.
        input.setText("   ")
        search.findViewById<View>(R.id.btnSearchTrigger).performClick(); TestSupport.idle()
        assertEquals(View.VISIBLE, rv.visibility)
        assertEquals(View.GONE, search.findViewById<View>(R.id.pbSearch).visibility)

        // A query with no match hides the list and shows the empty view's message.
        input.setText("মহাকাশ")
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH); TestSupport.idle()
        assertEquals(View.GONE, rv.visibility)
        assertTrue(TestSupport.texts(noData).contains("কোনো প্রশ্ন পাওয়া যায়নি"))

        input.setText("ভারতের")
        search.findViewById<View>(R.id.btnSearchTrigger).performClick(); TestSupport.idle()
        assertEquals(View.GONE, noData.visibility)
        // Waits for exactly one result; its first text is the question numbered from 1.
        assertEquals(listOf("1. ভারতের রাজধানী কোথায়?"), TestSupport.texts(row(rv, 0, 1)).take(1))
    }

    @Test
    fun emptyListsShowTheirMessages() {
        // The only set is in গণিত, so the ভূগোল filter matches nothing.
        TestSupport.put("study_exams/x", mapOf("name" to "অন্য", "category" to "গণিত"))
        val list = open<StudyExamActivity>("CATEGORY_FILTER" to "ভূগোল")
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.viewNoStudyData).visibility)
        assertEquals(View.GONE, list.findViewById<View>(R.id.progressBarStudy).visibility)
        assertTrue(TestSupport.texts(list).contains("ডেটা পাওয়া যায়নি"))

        // Writing null removes the whole study_exams node; the note section then shows its own
        // empty message.
        TestSupport.put("study_exams", null)
        val notes = open<StudyExamActivity>("IS_NOTE_SECTION" to true)
        assertTrue(TestSupport.texts(notes).contains("এই মুহূর্তে কোনো নোট নেই"))
    }
}
