/*
 * Robolectric tests of the signed-in home screen. Each test clears the fake backend through
 * TestSupport, signs one user up and reaches MainActivity by way of SplashActivity. It then clicks
 * views and checks the intents the screen starts, the dialogs it shows and the values left at
 * backend paths. Started intents queue on the activity's shadow, and each nextStartedActivity read
 * takes the oldest one, so every click that starts a screen must be read off before the next
 * check. The banner and streak tests put data while home is already open and expect the screen to
 * follow it without being rebuilt.
 */
package com.velnonor.livemcq

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The home screen, its banners and the study streak. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {

    /**
     * Key of the signed-up user, set anew before each test and used to build paths such as
     * users/$uid/currentStreak.
     */
    private lateinit var uid: String

    @Before fun setUp() {
        // The reset comes first so that no data or signed-in user from an earlier test is seen;
        // signUp then returns the new user's key.
        TestSupport.reset()
        uid = TestSupport.signUp("rahim@example.com")
    }

    /** The app started signed in: the launcher screen hands on to home. */
    private fun home(): MainActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Moving the main looper's clock two seconds on lets any delayed work of the launcher run,
        // so its start of home is queued for the next line to read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val intent = shadowOf(splash).nextStartedActivity
        // Passing the launcher's own intent gives MainActivity the same extras it would get in the
        // running app.
        val home = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // idle lets pending backend callbacks reach the screen before the test reads its views.
        TestSupport.idle()
        return home
    }

    /**
     * Clicks the view, takes the oldest queued intent and checks its target by class name; the
     * intent is returned so callers can check extras. A click that starts nothing fails on a null
     * intent.
     */
    private fun opens(home: Activity, view: View, cls: Class<*>): android.content.Intent {
        view.performClick()
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return intent
    }

    /** Runs the drawer's slide: Robolectric draws no frames, so the test scrolls it along. */
    private fun settle(drawer: DrawerLayout) = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); drawer.computeScroll() }

    /**
     * Covers the drawer header, every card and menu entry that leaves home, the search box and the
     * back-press sequence, all within one activity instance.
     */
    @Test fun homeShowsDrawerHeaderOpensEveryScreenAndExitsOnSecondBack() {
        val home = home()
        val header = home.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        // The header shows the name that signUp stored and the email it was given.
        assertEquals("Rahim", header.findViewById<TextView>(R.id.nav_user_name).text.toString())
        assertEquals("rahim@example.com", header.findViewById<TextView>(R.id.nav_user_email).text.toString())

        // These seven entries all open FreeExamActivity and differ only in the CATEGORY_FILTER
        // extra, so each pair checks one card's category string.
        val cards = mapOf(
            R.id.llLiveBanner to "Live Exams", R.id.cardFreeExam to "Free Exam", R.id.cardBcsPrep to "BCS Prep",
            R.id.cardBcsModel to "BCS Model Test", R.id.cardGradePrep to "11-20th Grade", R.id.cardBank to "Bank Jobs",
            R.id.cardJobSolution to "Job Solution")
        for ((id, category) in cards) assertEquals(category, opens(home, home.findViewById(id), FreeExamActivity::class.java).getStringExtra("CATEGORY_FILTER"))
        // These eleven views open distinct screens, and only the target class is checked for them.
        val screens = mapOf(
            R.id.cardTeacher to TeacherCategoryActivity::class.java, R.id.cardSubjectWise to SubjectWiseActivity::class.java,
            R.id.cardCurrentAffairs to CurrentAffairsActivity::class.java, R.id.cardStudySubject to StudySubjectGridActivity::class.java,
            R.id.cardStudyPreviousBcs to PreviousBcsActivity::class.java, R.id.cardStudyQuestionBank to QuestionBankActivity::class.java,
            R.id.cardNewBookmark to FavoriteActivity::class.java, R.id.cardNewJobCircular to JobCircularActivity::class.java,
            R.id.cardNewLeaderboard to LeaderboardActivity::class.java, R.id.cardNewMyNotes to MyNotesActivity::class.java,
            R.id.ivNotification to NotificationActivity::class.java)
        for ((id, cls) in screens) opens(home, home.findViewById(id), cls)
        // getBooleanExtra defaults to false, so assertTrue shows the flag was set; this is the
        // same screen cardSubjectWise opens, told apart only by the flag.
        assertTrue(opens(home, home.findViewById(R.id.liveSubjectWise), SubjectWiseActivity::class.java).getBooleanExtra("IS_STUDY_SECTION", false))
        assertTrue(opens(home, home.findViewById(R.id.cardStudyNotes), StudyExamActivity::class.java).getBooleanExtra("IS_NOTE_SECTION", false))

        val search = home.findViewById<EditText>(R.id.etSearch)
        // Sending IME_ACTION_SEARCH to the field acts as the keyboard's search key; the query must
        // reach SEARCH_QUERY unchanged.
        search.setText("রাজধানী"); search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals("রাজধানী", shadowOf(home).nextStartedActivity.getStringExtra("SEARCH_QUERY"))

        val drawer = home.findViewById<DrawerLayout>(R.id.drawer_layout)
        // The menu icon opens the drawer with an animation, which only completes once settle has
        // scrolled it through.
        home.findViewById<View>(R.id.ivMenu).performClick()
        settle(drawer)
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        val menu = home.findViewById<NavigationView>(R.id.nav_view).menu
        // performIdentifierAction returns true only when the item was handled; the routine entry
        // reuses the exam list with the "All" filter.
        assertTrue(menu.performIdentifierAction(R.id.nav_routine, 0))
        assertEquals("All", shadowOf(home).nextStartedActivity.getStringExtra("CATEGORY_FILTER"))
        menu.performIdentifierAction(R.id.nav_package, 0); assertEquals(PackageActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        menu.performIdentifierAction(R.id.nav_developer, 0); assertEquals(DeveloperActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        opens(home, home.findViewById<View>(R.id.bottom_navigation).findViewById(R.id.nav_profile), ProfileActivity::class.java)

        // Opening without animation makes the drawer open at once, so the first back press has an
        // open drawer to close.
        drawer.openDrawer(GravityCompat.START, false)
        home.onBackPressedDispatcher.onBackPressed()   // closes the drawer
        settle(drawer)
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        // With the drawer closed, one press only warns and leaves the activity running; the next
        // press finishes it.
        home.onBackPressedDispatcher.onBackPressed()   // "press again to exit"
        assertFalse(home.isFinishing)
        home.onBackPressedDispatcher.onBackPressed()
        assertTrue(home.isFinishing)
    }

    @Test fun bannersAdvanceAndOpenTheirExamBehindThePackageCheck() {
        // One exam sits in the free category and one in a paid one; each banner names its exam
        // through examId.
        TestSupport.put("exams/free1", mapOf("name" to "ফ্রি মডেল টেস্ট", "category" to "Free Exam", "timeLimit" to 20, "questions" to mapOf("q1" to mapOf("question" to "?"))))
        TestSupport.put("exams/paid1", mapOf("name" to "বিসিএস মডেল টেস্ট", "category" to "BCS Model Test", "questions" to mapOf("q1" to mapOf("question" to "?"))))
        TestSupport.put("banners", mapOf("b1" to mapOf("imageUrl" to "", "examId" to "free1"), "b2" to mapOf("imageUrl" to "", "examId" to "paid1")))
        val home = home()
        val pager = home.findViewById<ViewPager2>(R.id.viewPagerSlider)
        assertEquals(View.VISIBLE, pager.visibility)
        // The two banner entries give two pages.
        assertEquals(2, pager.adapter!!.itemCount)
        // After four seconds the pager has moved from page 0 to page 1; four more seconds wrap it
        // back to 0, since only two pages exist.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals(1, pager.currentItem)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals(0, pager.currentItem)

        // ViewPager2 keeps its pages in an inner RecyclerView that Robolectric never lays out.
        // Measuring it to 1000 by 400 px creates view holders, and repeating that after the jump
        // binds the one at position; without this, findViewHolderForAdapterPosition returns null.
        fun tapBanner(position: Int) {
            val rv = pager.getChildAt(0) as RecyclerView
            rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
            rv.layout(0, 0, 1000, 400)
            pager.setCurrentItem(position, false)
            rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
            rv.layout(0, 0, 1000, 400)
            rv.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.ivSliderImage).performClick()
            TestSupport.idle()
        }

        tapBanner(0)   // a free exam: straight to the start dialog
        // The latest dialog is the start dialog, titled with the name of the exam the banner
        // points to.
        val start = ShadowDialog.getLatestDialog()
        assertEquals("ফ্রি মডেল টেস্ট", start.findViewById<TextView>(R.id.tvDialogExamName).text.toString())
        // Continuing starts QuestionActivity for free1 and records one attempt under the user's
        // participatedExams.
        start.findViewById<View>(R.id.btnContinueExam).performClick(); TestSupport.idle()
        val exam = shadowOf(home).nextStartedActivity
        assertEquals(QuestionActivity::class.java.name, exam.component!!.className)
        assertEquals("free1", exam.getStringExtra("EXAM_ID"))
        assertEquals(1L, TestSupport.read("users/$uid/participatedExams/free1/attemptsCount"))

        tapBanner(1)   // a paid exam without premium: the package dialog
        val pkg = ShadowDialog.getLatestDialog()
        pkg.findViewById<View>(R.id.btnBuyPackage).performClick()
        // Buying from the package dialog leads to the package screen.
        assertEquals(PackageActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)

        TestSupport.put("users/$uid/packageActive", true)   // the admin approves a payment
        tapBanner(1)
        // The same banner now shows the start dialog for the paid exam, going by the value put
        // after home opened.
        assertEquals("বিসিএস মডেল টেস্ট", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvDialogExamName).text.toString())
    }

    /**
     * Checks that a study session raises the stored streak and that the home badge and its dialog
     * follow the stored value.
     */
    @Test fun studyRaisesTheStreakAndTheBadgeOpensItsDialog() {
        val home = home()
        home.findViewById<View>(R.id.cardStudyNotes).performClick()
        // Building StudyExamActivity from the intent home started is enough to take the stored
        // streak to 1.
        Robolectric.buildActivity(StudyExamActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        TestSupport.idle()
        assertEquals(1L, TestSupport.read("users/$uid/currentStreak"))
        // The badge count and its container update from the stored value without home being
        // reopened.
        assertEquals("1", home.findViewById<TextView>(R.id.tvStreakCount).text.toString())
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.streakContainer).visibility)

        // At a streak of 50 the icon switches to the 50 drawable; createdFromResId names the
        // resource the drawable was loaded from.
        TestSupport.put("users/$uid/currentStreak", 50)
        assertEquals(R.drawable.ic_fire_streak_50, shadowOf(home.findViewById<ImageView>(R.id.ivStreakIcon).drawable).createdFromResId)
        home.findViewById<View>(R.id.streakContainer).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // The dialog's count text only has to contain 50, so the text around it may vary.
        assertTrue(dialog.findViewById<TextView>(R.id.tvDialogStreakCount).text.contains("50"))
    }
}
