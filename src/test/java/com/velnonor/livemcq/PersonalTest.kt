/*
 * Robolectric tests of the user's own screens: the profile and its edit dialog, photo upload
 * through the crop screen, favorites, personal notes, the leaderboard, notifications and job
 * circulars. Each test resets the fake backend, signs up or seeds the users it needs, then walks
 * from MainActivity by clicking a card and opening the started intent with next(). Lists are
 * checked by laying out their RecyclerView in rows() and reading the child views. Several tests
 * end by checking what TestSupport.leave reports once the screen is done with a path.
 */
package com.velnonor.livemcq

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Calendar

/** Profile, photo, favorites, personal notes, leaderboard, notifications, job circulars. */
@RunWith(RobolectricTestRunner::class)
class PersonalTest {

    /**
     * Only the reset is shared; each test signs up its own user, because some tests seed other
     * users first.
     */
    @Before
    fun setUp() = TestSupport.reset()

    /**
     * Home is built directly, without the launcher or an intent, then idled so its backend reads
     * arrive.
     */
    private fun home(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { TestSupport.idle() }

    /**
     * Idling after each click lets the backend work it starts finish before the next check.
     */
    private fun tap(v: View) { v.performClick(); TestSupport.idle() }

    private fun tap(a: Activity, id: Int) = tap(a.findViewById<View>(id))

    /** Opens the activity [from] started last, with the intent it passed. */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Activity> next(from: Activity): T {
        val i = shadowOf(from).nextStartedActivity
        return Robolectric.buildActivity(Class.forName(i.component!!.className) as Class<T>, i).setup().get().also { TestSupport.idle() }
    }

    /**
     * Lays the list out at 1000 by 5000 px so every row of these short lists is bound, then
     * returns the child views in screen order; rows below 5000 px would be missed.
     */
    private fun rows(a: Activity, rvId: Int): List<View> {
        val rv = a.findViewById<RecyclerView>(rvId)
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1000, 5000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun type(v: View, id: Int, s: String) = v.findViewById<EditText>(id).setText(s)

    @Test
    fun profileShowsStoredDetailsStatsAndProStatus() {
        val uid = TestSupport.signUp("rahim@mail.com")
        TestSupport.put("users/$uid/stats", mapOf("totalExams" to 3, "passedExams" to 2, "failedExams" to 1,
            "totalQuestionsPlayed" to 40, "totalCorrectAnswers" to 30, "totalWrongAnswers" to 6))
        val main = home()
        // Choosing the profile tab starts ProfileActivity; its controller is kept so the screen
        // can be paused and resumed later.
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.nav_profile
        val controller = Robolectric.buildActivity(ProfileActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        TestSupport.idle()
        val p = controller.get()
        assertEquals(listOf("Rahim", "rahim@mail.com", "01711111111", "75%", "40", "30", "6", "3", "2", "1"),
            listOf(R.id.tvUserName, R.id.tvUserEmail, R.id.tvUserPhone, R.id.tvSuccessRate, R.id.tvTotalQuestionsCount,
                R.id.tvCorrectAnswers, R.id.tvWrongAnswers, R.id.tvTotalExams, R.id.tvPassedExams, R.id.tvFailedExams).map { text(p, it) })
        assertEquals(75, p.findViewById<android.widget.ProgressBar>(R.id.pbSuccessRate).progress)
        assertEquals("ফ্রি ইউজার", text(p, R.id.tvProfileStatusHeader))

        TestSupport.put("users/$uid/packageActive", true) // the admin approves a payment
        // A pause and resume makes the profile read packageActive again, and the header turns to
        // the pro state.
        controller.pause().resume(); TestSupport.idle()
        assertEquals("PRO USER", text(p, R.id.tvProfileStatusHeader))
    }

    @Test
    fun editProfileRefusesEmptyBadAndTakenPhoneThenSaves() {
        TestSupport.signUp("other@mail.com", name = "Karim", phone = "01822222222")
        val uid = TestSupport.signUp("rahim@mail.com")
        val p = Robolectric.buildActivity(ProfileActivity::class.java).setup().get().also { TestSupport.idle() }
        tap(p, R.id.btnEditProfile)
        val d = ShadowDialog.getLatestDialog() as Dialog
        fun save(name: String, phone: String): String {
            d.findViewById<EditText>(R.id.etEditName).setText(name); d.findViewById<EditText>(R.id.etEditPhone).setText(phone)
            tap(d.findViewById<View>(R.id.btnSaveEdit))
            return ShadowToast.getTextOfLatestToast().toString()
        }
        assertEquals("নাম এবং ফোন নম্বর পূরণ করুন", save("", "01711111111"))
        // "0171111" has only seven digits, so the eleven-digit check refuses it.
        assertTrue(save("Rahim", "0171111").startsWith("সঠিক ১১-ডিজিটের"))
        assertEquals("এই ফোন নম্বরটি ইতিমধ্যে অন্য একটি অ্যাকাউন্টে ব্যবহার করা হয়েছে", save("Rahim", "01822222222"))
        // Refused saves write nothing, so the stored name is still the one signUp gave.
        assertEquals("Rahim", TestSupport.read("users/$uid/name"))

        // A valid save writes both fields, updates the header and closes the dialog.
        assertEquals("প্রোফাইল আপডেট হয়েছে", save("Rahim Uddin", "01933333333"))
        assertEquals(listOf("Rahim Uddin", "01933333333"), listOf(TestSupport.read("users/$uid/name"), TestSupport.read("users/$uid/phone")))
        assertEquals("Rahim Uddin", text(p, R.id.tvUserName))
        assertTrue(!d.isShowing)
    }

    @Test
    fun profilePhotoIsPickedCroppedAndUploaded() {
        val uid = TestSupport.signUp("rahim@mail.com")
        val p = Robolectric.buildActivity(ProfileActivity::class.java).setup().get().also { TestSupport.idle() }
        // The picked image: Robolectric's legacy graphics (no native runtime on linux/aarch64) can't decode file or
        // content images through ImageDecoder, so the picker hands over an image of the app's resources.
        val picked = Uri.parse("android.resource://${p.packageName}/drawable/ic_profile")

        tap(p, R.id.btnUploadPhoto)
        val pick = shadowOf(p).nextStartedActivityForResult.intent
        // The picker's result is delivered by hand, with the resource image as its data.
        shadowOf(p).receiveResult(pick, Activity.RESULT_OK, Intent().setData(picked))
        TestSupport.idle()
        val cropIntent = shadowOf(p).nextStartedActivityForResult.intent
        assertEquals(CustomCropActivity::class.java.name, cropIntent.component!!.className)

        val crop = Robolectric.buildActivity(CustomCropActivity::class.java, cropIntent).setup().get().also { TestSupport.idle() }
        tap(crop, R.id.btnCropAndUpload)
        assertTrue(crop.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(crop).resultCode)
        // The crop screen's own result intent is passed back to the profile, as the system would
        // on return.
        shadowOf(p).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).resultIntent)
        TestSupport.idle()

        val url = TestSupport.read("users/$uid/profilePhotoUrl") as String
        // The stored URL is a file URI, and the file it names must hold bytes.
        assertTrue(File(Uri.parse(url).path!!).length() > 0)
        assertEquals("প্রোফাইল ফটো আপডেট হয়েছে!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun favoritesListAndRemoveBookmarkedQuestionArticleAndOneLiner() {
        val uid = TestSupport.signUp("rahim@mail.com")
        val main = home()
        // A question bookmarked while practising (QuestionAdapter, study mode) and a one-liner (OneLinerAdapter)
        val qa = QuestionAdapter(main, true, { _, _ -> })
        qa.submitQuestionList(listOf(Question("q1", "বাংলাদেশের রাজধানী?", "ঢাকা", "খুলনা", "রাজশাহী", "সিলেট", "A", "", "ঢাকা রাজধানী"),
            Question("q2", "জাতীয় ফল?", "কাঁঠাল", "আম", "লিচু", "কলা", "A")))
        // Each row is created on a throwaway FrameLayout parent and bound by hand; tapping its
        // bookmark stores that question under the user's favorites.
        for (i in 0..1) tap(qa.createViewHolder(FrameLayout(main), 0).also { qa.bindViewHolder(it, i) }.itemView.findViewById<View>(R.id.btnStudyBookmark))
        val oa = OneLinerAdapter(listOf(OneLiner("পদ্মা সেতুর দৈর্ঘ্য?", "৬.১৫ কিমি"), OneLiner("দীর্ঘতম নদী?", "মেঘনা")), "ol1", "সাধারণ জ্ঞান")
        // The idle after each bind lets any read started by the bind finish before the bookmark is
        // tapped.
        for (i in 0..1) tap(oa.createViewHolder(FrameLayout(main), 0).also { oa.bindViewHolder(it, i); TestSupport.idle() }.itemView.findViewById<View>(R.id.ivBookmark))
        val article = Robolectric.buildActivity(ArticleActivity::class.java, Intent().putExtra("ARTICLE_ID", "a1")
            .putExtra("ARTICLE_TITLE", "মুক্তিযুদ্ধ").putExtra("ARTICLE_CONTENT", "১৯৭১ সালে...")).setup().get()
        // The article is bookmarked through its FAB.
        TestSupport.idle(); tap(article, R.id.fabBookmark)

        tap(main, R.id.cardNewBookmark)
        val fav = next<FavoriteActivity>(main)
        // The first row is q1, shown with the number 1 before its text.
        val (q, q2) = rows(fav, R.id.rvFavorites)
        assertEquals("1. বাংলাদেশের রাজধানী?", q.findViewById<TextView>(R.id.tvQuestionTitle).text.toString())
        // An explanation opened on one question isn't shown when its row is bound to another
        tap(q.findViewById<View>(R.id.btnStudyExplanation))
        assertEquals("ঢাকা রাজধানী", q.findViewById<TextView>(R.id.tvExplanation).text.toString())
        val favAdapter = fav.findViewById<RecyclerView>(R.id.rvFavorites).adapter as FavoriteAdapter
        val holder = fav.findViewById<RecyclerView>(R.id.rvFavorites).getChildViewHolder(q) as FavoriteAdapter.FavoriteViewHolder
        favAdapter.onBindViewHolder(holder, 1)
        assertEquals(View.GONE, q.findViewById<View>(R.id.tvExplanation).visibility)
        // Binding back to position 0 restores q as q1's row, so its heart below removes q1.
        favAdapter.onBindViewHolder(holder, 0)
        // Two quick taps on the hearts, before the rows are bound again, remove both questions
        q.findViewById<View>(R.id.ivLikeQuestion).performClick(); q2.findViewById<View>(R.id.ivLikeQuestion).performClick(); TestSupport.idle()
        // Removing the last question leaves the questions node reading null, and the empty state
        // shows.
        assertNull(TestSupport.read("users/$uid/favorites/questions"))
        assertEquals(View.VISIBLE, fav.findViewById<View>(R.id.rlEmptyState).visibility)

        // The articles chip lists the single article; tapping it reopens the article with its id
        // and title.
        tap(fav, R.id.chipArticles)
        tap(rows(fav, R.id.rvFavorites).single())
        val opened = shadowOf(fav).nextStartedActivity
        assertEquals(listOf("a1", "মুক্তিযুদ্ধ"), listOf(opened.getStringExtra("ARTICLE_ID"), opened.getStringExtra("ARTICLE_TITLE")))

        tap(fav, R.id.chipOneLiners)
        val ols = rows(fav, R.id.rvFavorites)
        // Each answer is shown with a label prefix.
        assertTrue(ols.map { it.findViewById<TextView>(R.id.tvAnswer).text.toString() }.contains("উত্তর: ৬.১৫ কিমি"))
        // Clicking every one-liner's bookmark in one pass removes both.
        ols.forEach { it.findViewById<View>(R.id.ivBookmark).performClick() }; TestSupport.idle()
        assertNull(TestSupport.read("users/$uid/favorites/oneliners"))
        assertEquals(View.VISIBLE, fav.findViewById<View>(R.id.rlEmptyState).visibility)
        assertEquals(0, TestSupport.leave("users/$uid/favorites/oneliners", fav))
    }

    @Test
    fun personalNotesAddEditDeleteAndEmptyContentRefused() {
        val uid = TestSupport.signUp("rahim@mail.com")
        val main = home()
        tap(main, R.id.cardNewMyNotes)
        val list = next<MyNotesActivity>(main)
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.tvNoNotes).visibility)

        tap(list, R.id.fabAddNote)
        val add = next<EditNoteActivity>(list)
        // Saving with no content is refused with a toast, and no notes node is written.
        tap(add, R.id.btnSave)
        assertEquals("দয়া করে নোটের বিস্তারিত লিখুন", ShadowToast.getTextOfLatestToast())
        assertNull(TestSupport.read("users/$uid/personal_notes"))
        // type takes a View, so the window's decor view serves as the root to search from.
        type(add.window.decorView, R.id.etNoteTitle, "সংবিধান"); type(add.window.decorView, R.id.etNoteContent, "১৫৩টি অনুচ্ছেদ")
        tap(add, R.id.btnSave)
        // A saved note closes the editor.
        assertTrue(add.isFinishing)

        // Tapping the single row opens the editor in edit mode, filled with the stored content.
        tap(rows(list, R.id.rvNotes).single())
        val edit = next<EditNoteActivity>(list)
        assertEquals("নোট এডিট করুন", text(edit, R.id.tvActionBarTitle))
        assertEquals("১৫৩টি অনুচ্ছেদ", text(edit, R.id.etNoteContent))
        type(edit.window.decorView, R.id.etNoteContent, "১৫৩টি অনুচ্ছেদ, ১১টি ভাগ")
        tap(edit, R.id.btnSave)
        // The edit overwrites the one stored note, so values.single() still holds, and the list
        // row shows the new content.
        val notes = TestSupport.read("users/$uid/personal_notes") as Map<*, *>
        assertEquals("১৫৩টি অনুচ্ছেদ, ১১টি ভাগ", (notes.values.single() as Map<*, *>)["content"])
        val row = rows(list, R.id.rvNotes).single()
        assertEquals("১৫৩টি অনুচ্ছেদ, ১১টি ভাগ", row.findViewById<TextView>(R.id.tvNoteContent).text.toString())

        // Deleting removes the node and brings back the empty text.
        tap(row.findViewById<View>(R.id.btnDeleteNote))
        assertNull(TestSupport.read("users/$uid/personal_notes"))
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.tvNoNotes).visibility)
        assertEquals(0, TestSupport.leave("users/$uid/personal_notes", list))
    }

    @Test
    fun leaderboardRanksMonthlyYearlyAllTimeWithPodiumAndMyRank() {
        val c = Calendar.getInstance()
        // Month keys are the year, an underscore and the two-digit month, so month 3 ends in
        // "_03"; the scores are filed under the current month and year keys.
        val month = "%d_%02d".format(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1)
        val year = c.get(Calendar.YEAR).toString()
        fun stats(m: Int, y: Int, all: Int) = mapOf("monthlyScore" to mapOf(month to m), "yearlyScore" to mapOf(year to y), "totalCorrectAnswers" to all)
        TestSupport.put("users/u1", mapOf("name" to "Karim", "stats" to stats(20, 100, 300)))
        TestSupport.put("users/u2", mapOf("name" to "Salma", "stats" to stats(10, 80, 500)))
        TestSupport.put("users/u3", mapOf("name" to "Nabil", "stats" to stats(5, 10, 20)))
        // u4 has the highest scores but is hidden, so it appears in no ranking.
        TestSupport.put("users/u4", mapOf("name" to "Hidden", "isHiddenFromLeaderboard" to true, "stats" to stats(99, 999, 9999)))
        val me = TestSupport.signUp("rahim@mail.com")
        TestSupport.put("users/$me/stats", stats(30, 50, 400))
        val main = home()
        tap(main, R.id.cardNewLeaderboard)
        val lb = next<LeaderboardActivity>(main)
        // board() lists the three podium names, then my rank and score, then rank plus name for
        // each list row.
        fun board() = listOf(R.id.tvName1, R.id.tvName2, R.id.tvName3, R.id.tvMyRank, R.id.tvMyTotalScore).map { text(lb, it) } +
            rows(lb, R.id.rvLeaderboard).map { it.findViewById<TextView>(R.id.tvRank).text.toString() + it.findViewById<TextView>(R.id.tvName).text }

        // Monthly scores are me 30, u1 20, u2 10 and u3 5. The podium is me, u1 and u2, my rank is
        // 1 with 30, and only u3 fills the list, at rank 4.
        assertEquals(listOf("Rahim", "Karim", "Salma", "1", "30", "4Nabil"), board())
        assertEquals("30 pts", text(lb, R.id.tvScore1))
        tap(lb, R.id.btnYearly)
        // Yearly scores are u1 100, u2 80, me 50 and u3 10, which puts me third.
        assertEquals(listOf("Karim", "Salma", "Rahim", "3", "50", "4Nabil"), board())
        tap(lb, R.id.btnAllTime)
        // All time by totalCorrectAnswers: u2 500, me 400, u1 300 and u3 20 put me second.
        assertEquals(listOf("Salma", "Rahim", "Karim", "2", "400", "4Nabil"), board())
    }

    @Test
    fun notificationsShowPublicAndMineNewestFirst() {
        val me = TestSupport.signUp("rahim@mail.com")
        TestSupport.put("notifications/n1", mapOf("id" to "n1", "title" to "নতুন পরীক্ষা", "message" to "আজ রাত ৯টায়", "timestamp" to 1000L))
        // n2 targets another uid and stays hidden, while n1 has no target and is shown to
        // everyone.
        TestSupport.put("notifications/n2", mapOf("id" to "n2", "title" to "অন্যজনের পেমেন্ট", "message" to "অনুমোদিত", "timestamp" to 2000L, "targetUid" to "someoneElse"))
        TestSupport.put("notifications/n3", mapOf("id" to "n3", "title" to "আপনার পেমেন্ট", "message" to "অনুমোদিত", "timestamp" to 3000L, "targetUid" to me))
        val main = home()
        tap(main, R.id.ivNotification)
        val n = next<NotificationActivity>(main)
        // n3 at 3000 comes before n1 at 1000.
        assertEquals(listOf("আপনার পেমেন্ট", "নতুন পরীক্ষা"),
            rows(n, R.id.rvNotifications).map { it.findViewById<TextView>(R.id.tvNotificationTitle).text.toString() })
        assertEquals(View.GONE, n.findViewById<View>(R.id.progressBarNotification).visibility)
        // After a refresh, leave must report 0 for notifications.
        TestSupport.refresh(n)
        assertEquals(0, TestSupport.leave("notifications", n))
    }

    @Test
    fun jobCircularsNewestFirstOpenLinkOrSayNone() {
        TestSupport.signUp("rahim@mail.com")
        TestSupport.put("job_circulars/c1", mapOf("id" to "c1", "title" to "ব্যাংক নিয়োগ", "link" to "jobs.example.com/bank", "timestamp" to 1000L))
        TestSupport.put("job_circulars/c2", mapOf("id" to "c2", "title" to "শিক্ষক নিয়োগ", "timestamp" to 2000L))
        val main = home()
        tap(main, R.id.cardNewJobCircular)
        val jc = next<JobCircularActivity>(main)
        val rows = rows(jc, R.id.rvCirculars)
        // c2 at 2000 comes before c1 at 1000.
        assertEquals(listOf("শিক্ষক নিয়োগ", "ব্যাংক নিয়োগ"), rows.map { it.findViewById<TextView>(R.id.tvCircularTitle).text.toString() })

        // c2 has no link, so a toast shows and nothing is started.
        tap(rows[0])
        assertEquals("এই বিজ্ঞপ্তির কোনো লিংক দেওয়া হয়নি", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(jc).nextStartedActivity)
        tap(rows[1])
        val view = shadowOf(jc).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://jobs.example.com/bank", view.dataString)
        TestSupport.refresh(jc)
        assertEquals(0, TestSupport.leave("job_circulars", jc))
    }

    @Test
    fun emptyNotificationsAndCircularsShowTheirEmptyState() {
        TestSupport.signUp("rahim@mail.com")
        val n = Robolectric.buildActivity(NotificationActivity::class.java).setup().get().also { TestSupport.idle() }
        val jc = Robolectric.buildActivity(JobCircularActivity::class.java).setup().get().also { TestSupport.idle() }
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE),
            listOf(n.findViewById<View>(R.id.emptyState).visibility, jc.findViewById<View>(R.id.emptyStateCircular).visibility,
                jc.findViewById<View>(R.id.progressBarCircular).visibility))
    }
}
