/*
 * Drives the catalogue screens reached from MainActivity under Robolectric, against records that
 * TestSupport.put writes into a store reset before each test. fromHome taps a home view or drawer
 * item, and open builds the activity named by the started intent. rv lays a list out tall enough
 * to bind every row, tap clicks a row and returns what it started, and assertOpens checks that
 * intent's class and CATEGORY_FILTER. Several tests finish by giving the screens to
 * TestSupport.leave and expecting 0 for the store path those screens read.
 */
package com.velnonor.livemcq

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Routine, teacher jobs, subject-wise, question bank, previous BCS, current affairs. */
@RunWith(RobolectricTestRunner::class)
class CatalogTest {

    @Before
    fun setUp() {
        TestSupport.reset()
        TestSupport.signUp("rahim@example.com")
    }

    /** Home, a tap on the entry (a view, or a drawer item), and the screen it starts. */
    private fun fromHome(id: Int, drawer: Boolean = false): Activity {
        // Home is built fresh on each call, so a test that calls fromHome twice works with two
        // separate MainActivity instances.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestSupport.idle()
        // A drawer entry is triggered through the menu by item id, not by a click on a view, so
        // the drawer does not have to be open.
        if (drawer) home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0)
        else home.findViewById<View>(id).performClick()
        // nextStartedActivity is null when the tap started nothing, and passing null to open's
        // non-null parameter then fails the test here.
        return open(shadowOf(home).nextStartedActivity)
    }

    private fun open(intent: Intent): Activity {
        // The class comes from the intent's component name, so the cast to an Activity class
        // cannot be checked when it is made.
        @Suppress("UNCHECKED_CAST")
        val a = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        // Idling lets the new screen's posted loads run before the caller inspects it.
        TestSupport.idle()
        return a
    }

    /**
     * Measures and lays out the list at 1080 by 50000 pixels so every row of these short lists is
     * bound at once. findViewHolderForAdapterPosition returns null for rows outside the laid-out
     * area.
     */
    private fun rv(a: Activity, id: Int) = a.findViewById<RecyclerView>(id).apply {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 50000)
    }

    /** Taps row [pos] of the list and returns the screen started (null when none). */
    private fun tap(a: Activity, id: Int, pos: Int): Intent? {
        // The holder exists only after rv's layout, and the !! fails the test if the row at pos
        // was not bound.
        rv(a, id).findViewHolderForAdapterPosition(pos)!!.itemView.performClick()
        TestSupport.idle()
        return shadowOf(a).nextStartedActivity
    }

    /**
     * A null intent, meaning nothing was started, fails on the !! before either field is compared.
     */
    private fun assertOpens(intent: Intent?, cls: Class<*>, category: String) {
        assertEquals(cls.name, intent!!.component!!.className)
        assertEquals(category, intent.getStringExtra("CATEGORY_FILTER"))
    }

    /**
     * Entries default to no link and Active status. The date is the same for every entry, and no
     * assertion here depends on it.
     */
    private fun routine(title: String, link: String = "", status: String = "Active") =
        mapOf("title" to title, "date" to "১০ জানুয়ারি", "routine_link" to link, "status" to status)

    // All routines from the drawer, active items grouped by category; a tap on an item linked by id opens its exam list
    @Test
    fun routineFromDrawerGroupsActiveItemsAndOpensLinkedExam() {
        TestSupport.put("exams/e1", mapOf("name" to "ব্যাংক মডেল টেস্ট ১", "category" to "Bank Jobs", "totalQuestions" to 50))
        // r2 has the same link as r1 but is Inactive, so it must not be listed.
        TestSupport.put("routines/Bank Jobs/items", mapOf("r1" to routine("ব্যাংক মডেল টেস্ট ১", "e1"), "r2" to routine("পুরনো", "e1", "Inactive")))
        TestSupport.put("routines/Teacher/items", mapOf("r3" to routine("শিক্ষক মডেল টেস্ট")))
        val a = fromHome(R.id.nav_routine, drawer = true)
        // The tap at position 1 below relies on the Bank Jobs header sitting at 0 and r1 at 1.
        assertEquals(4, rv(a, R.id.rvRoutines).adapter!!.itemCount) // 2 headers + 2 active items
        val shown = TestSupport.texts(a)
        assertTrue(shown.containsAll(listOf("সকল রুটিন", "Bank Jobs", "ব্যাংক মডেল টেস্ট ১", "Teacher", "শিক্ষক মডেল টেস্ট")))
        assertTrue("পুরনো" !in shown)
        assertOpens(tap(a, R.id.rvRoutines, 1), FreeExamActivity::class.java, "Bank Jobs")
        // Once this screen is handed to leave, it must report 0 for the routines path.
        assertEquals(0, TestSupport.leave("routines", a))
    }

    // A category's routine (as FreeExamActivity opens it): by title in exams, then study_exams, by id in study_exams, http links
    @Test
    fun routineFindsExamsByTitleAndIdAndOpensLinks() {
        TestSupport.put("exams/e1", mapOf("name" to "Model Test 1", "category" to "Bank Jobs"))
        TestSupport.put("study_exams/s1", mapOf("name" to "ব্যাংক নোট", "category" to "ব্যাংক স্টাডি"))
        // Each row uses one lookup path. r1 differs from the exam's name only in case and spacing,
        // and r2 matches a study_exams name. r3 links s1 by id, and r4 links an https URL.
        TestSupport.put("routines/Bank Jobs/items", mapOf(
            "r1" to routine("  model   TEST 1 "), "r2" to routine("ব্যাংক নোট"),
            "r3" to routine("নোট", "s1"), "r4" to routine("সম্পূর্ণ রুটিন", "https://example.com/routine.pdf")))
        val a = open(Intent(org.robolectric.RuntimeEnvironment.getApplication(), RoutineActivity::class.java).putExtra("CATEGORY_FILTER", "Bank Jobs"))
        // The title is a Bengali label for the Bank Jobs filter, not the raw filter string.
        assertEquals("ব্যাংক জব রুটিন", (a as RoutineActivity).supportActionBar!!.title)
        // Row 1 (r1) matches Model Test 1 despite its padding, doubled space and capitals. Titles
        // are therefore compared after trimming, collapsing spaces and ignoring case.
        assertOpens(tap(a, R.id.rvRoutines, 1), FreeExamActivity::class.java, "Bank Jobs")
        // The filter sent is the study exam's own category, not the routine's Bank Jobs.
        assertOpens(tap(a, R.id.rvRoutines, 2), StudyExamActivity::class.java, "ব্যাংক স্টাডি")
        // Linking s1 by id gives the same screen and filter as matching its name in row 2.
        assertOpens(tap(a, R.id.rvRoutines, 3), StudyExamActivity::class.java, "ব্যাংক স্টাডি")
        // An https link leaves the app as an ACTION_VIEW intent carrying the URL unchanged.
        val web = tap(a, R.id.rvRoutines, 4)!!
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals("https://example.com/routine.pdf", web.dataString)
    }

    // Not found: no link and no exam of that title, or a link to no exam -> the code's messages, nothing opened; no routines in the category -> empty state
    @Test
    fun routineNotFoundAndEmpty() {
        // r1 has no link and a title that matches no exam. r2 links an id found in neither exams
        // nor study_exams.
        TestSupport.put("routines/Teacher/items", mapOf("r1" to routine("অজানা পরীক্ষা"), "r2" to routine("মুছে ফেলা", "gone1")))
        val a = open(Intent(org.robolectric.RuntimeEnvironment.getApplication(), RoutineActivity::class.java).putExtra("CATEGORY_FILTER", "Teacher"))
        // The tap started nothing; only a toast reports the missing link.
        assertEquals(null, tap(a, R.id.rvRoutines, 1))
        assertEquals("এই রুটিনে কোনো পরীক্ষা লিঙ্ক করা নেই।\nAdmin প্যানেল থেকে exam লিঙ্ক করুন।", ShadowToast.getTextOfLatestToast())
        assertEquals(null, tap(a, R.id.rvRoutines, 2))
        assertEquals("পরীক্ষাটি পাওয়া যায়নি (ID: gone1)", ShadowToast.getTextOfLatestToast())

        // Bank Jobs has no routines in this test's data, so after loading the empty message shows
        // and the progress bar is hidden.
        val empty = open(Intent(org.robolectric.RuntimeEnvironment.getApplication(), RoutineActivity::class.java).putExtra("CATEGORY_FILTER", "Bank Jobs"))
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.tvNoRoutine).visibility)
        assertEquals(View.GONE, empty.findViewById<View>(R.id.pbRoutine).visibility)
    }

    // Teacher jobs from home on an empty database: the code's default categories and sub-categories are written and shown
    @Test
    fun teacherCategoriesToSubCategoriesToExams() {
        // The store is empty here, so the screen writes its own default categories before listing
        // them.
        val cats = fromHome(R.id.cardTeacher)
        // The value is read from the store, not the screen, which proves the defaults were
        // written.
        assertEquals("NTRCA শিক্ষক নিবন্ধন", TestSupport.read("teacher_categories/tc1/name"))
        assertEquals(2, rv(cats, R.id.rvTeacherCategories).adapter!!.itemCount)
        // Position 0 is the first default category, and its intent opens the sub-category list.
        val subs = open(tap(cats, R.id.rvTeacherCategories, 0)!!)
        assertEquals("NTRCA শিক্ষক নিবন্ধন", (subs as TeacherSubCategoryActivity).supportActionBar!!.title)
        // Sub-categories are stored under the category's name, not its id, for example
        // teacher_sub_categories/<name>/tsc1.
        assertEquals("NTRCA প্রিলিমিনারি", TestSupport.read("teacher_sub_categories/NTRCA শিক্ষক নিবন্ধন/tsc1/name"))
        assertEquals(3, rv(subs, R.id.rvTeacherSubCategories).adapter!!.itemCount)
        assertOpens(tap(subs, R.id.rvTeacherSubCategories, 0), FreeExamActivity::class.java, "NTRCA প্রিলিমিনারি")
        // The same category list is reused, so its second row can be tapped after the first.
        val primary = open(tap(cats, R.id.rvTeacherCategories, 1)!!)
        assertEquals(3, rv(primary, R.id.rvTeacherSubCategories).adapter!!.itemCount)
        // tsc4 is the first row of the second category. That category's name is read back from tc2
        // to build the path.
        assertEquals("প্রাথমিক সহকারী শিক্ষক", TestSupport.read("teacher_sub_categories/${TestSupport.read("teacher_categories/tc2/name")}/tsc4/name"))
        assertOpens(tap(primary, R.id.rvTeacherSubCategories, 0), FreeExamActivity::class.java, "প্রাথমিক সহকারী শিক্ষক")
    }

    // The admin's own teacher categories replace the defaults
    @Test
    fun teacherCategoriesFromDatabase() {
        TestSupport.put("teacher_categories/c1", mapOf("name" to "কলেজ শিক্ষক", "icon" to ""))
        // This is keyed by the category's name, the same form the default sub-categories use.
        TestSupport.put("teacher_sub_categories/কলেজ শিক্ষক/s1", mapOf("name" to "প্রভাষক নিয়োগ"))
        val cats = fromHome(R.id.cardTeacher)
        // One admin category replaces both defaults, so there is 1 row, not 3.
        assertEquals(1, rv(cats, R.id.rvTeacherCategories).adapter!!.itemCount)
        val subs = open(tap(cats, R.id.rvTeacherCategories, 0)!!)
        assertTrue("প্রভাষক নিয়োগ" in TestSupport.texts(subs))
        assertOpens(tap(subs, R.id.rvTeacherSubCategories, 0), FreeExamActivity::class.java, "প্রভাষক নিয়োগ")
    }

    // Subject-wise from the exam section -> FreeExamActivity, from the study section -> StudyExamActivity; empty -> defaults written
    @Test
    fun subjectWiseOpensExamsOrStudy() {
        val exams = fromHome(R.id.cardSubjectWise)
        // sub3 is the third default subject, which the tap at position 2 opens.
        assertEquals("গণিত", TestSupport.read("subjects/sub3/name"))
        // Eight default subjects are written when the store is empty.
        assertEquals(8, rv(exams, R.id.rvSubjects).adapter!!.itemCount)
        assertOpens(tap(exams, R.id.rvSubjects, 2), FreeExamActivity::class.java, "গণিত")
        // The same subject list reached from the study section sends its rows to StudyExamActivity
        // instead.
        val study = fromHome(R.id.liveSubjectWise)
        assertOpens(tap(study, R.id.rvSubjects, 0), StudyExamActivity::class.java, "বাংলা ব্যাকরণ ও সাহিত্য")
        // exams is refreshed before both screens are handed to leave, which must then report 0 for
        // subjects.
        TestSupport.refresh(exams)
        assertEquals(0, TestSupport.leave("subjects", exams, study))
    }

    // Question bank: defaults when empty; the admin's categories with old internal names fixed in the database
    @Test
    fun questionBankDefaultsAndNameFix() {
        val a = fromHome(R.id.cardStudyQuestionBank)
        // Nine default banks are written when the store is empty.
        assertEquals(9, rv(a, R.id.rvQuestionBank).adapter!!.itemCount)
        assertOpens(tap(a, R.id.rvQuestionBank, 0), StudyExamActivity::class.java, "বিসিএস প্রিলি")
        // qb2 is read back to confirm the defaults reached the store.
        assertEquals("এনটিআরসিএ", TestSupport.read("question_banks/qb2/name"))

        TestSupport.reset()
        // The store starts over with a single admin entry whose name uses the plain BEPZA form.
        TestSupport.put("question_banks/x", mapOf("name" to "BEPZA", "icon" to "ic_real_other"))
        val b = fromHome(R.id.cardStudyQuestionBank)
        // Opening the screen rewrote x's stored name in place, and the rewritten name is what the
        // row sends as its filter.
        assertEquals("বিইপিজেডএ", TestSupport.read("question_banks/x/name"))
        assertOpens(tap(b, R.id.rvQuestionBank, 0), StudyExamActivity::class.java, "বিইপিজেডএ")
        TestSupport.refresh(b)
        assertEquals(0, TestSupport.leave("question_banks", b))
    }

    // Previous BCS newest first; empty -> the 46th..10th BCS years are written
    @Test
    fun previousBcsNewestFirst() {
        // The entries are stored as 10, 45, 38, so the screen has to order them.
        TestSupport.put("previous_bcs_categories", mapOf(
            "a" to mapOf("name" to "10তম বিসিএস"), "b" to mapOf("name" to "45তম বিসিএস"), "c" to mapOf("name" to "38তম বিসিএস")))
        val a = fromHome(R.id.cardStudyPreviousBcs)
        // Each row has one text, so the list's texts are the names in display order: 45, 38, 10.
        assertEquals(listOf("45তম বিসিএস", "38তম বিসিএস", "10তম বিসিএস"), TestSupport.texts(rv(a, R.id.rvPreviousBcs)))
        assertOpens(tap(a, R.id.rvPreviousBcs, 0), StudyExamActivity::class.java, "45তম বিসিএস")

        TestSupport.reset()
        val seeded = fromHome(R.id.cardStudyPreviousBcs)
        // 46th down to 10th inclusive is 46 - 10 + 1 = 37 entries.
        assertEquals(37, rv(seeded, R.id.rvPreviousBcs).adapter!!.itemCount)
        // Default keys take the form pbc_<number>, and pbc_46 is the top row tapped below.
        assertEquals("46তম বিসিএস", TestSupport.read("previous_bcs_categories/pbc_46/name"))
        assertOpens(tap(seeded, R.id.rvPreviousBcs, 0), StudyExamActivity::class.java, "46তম বিসিএস")
        assertEquals(0, TestSupport.leave("previous_bcs_categories", seeded))
    }

    // Current affairs months newest first with the total question count; a tap opens that month's study list
    @Test
    fun currentAffairsMonths() {
        // The screen adds up qCount across months: 100 + 50 = 150.
        TestSupport.put("current_affairs_list", mapOf(
            "m1" to mapOf("name" to "জানুয়ারি ২০২৫", "shortMonth" to "জানু", "subtitle" to "সাম্প্রতিক", "qCount" to 100),
            "m2" to mapOf("name" to "ফেব্রুয়ারি ২০২৫", "shortMonth" to "ফেব্রু", "subtitle" to "সাম্প্রতিক", "qCount" to 50)))
        val a = fromHome(R.id.cardCurrentAffairs)
        assertEquals("150+ প্রশ্নোত্তর", TestSupport.texts(a.findViewById(R.id.totalQCount)).single())
        // Each row gives three texts (shortMonth, name, subtitle), with February's row before
        // January's.
        assertEquals(listOf("ফেব্রু", "ফেব্রুয়ারি ২০২৫", "সাম্প্রতিক", "জানু", "জানুয়ারি ২০২৫", "সাম্প্রতিক"), TestSupport.texts(rv(a, R.id.rvMonthlyCurrentAffairs)))
        // Position 1 is January, the second row.
        assertOpens(tap(a, R.id.rvMonthlyCurrentAffairs, 1), StudyExamActivity::class.java, "জানুয়ারি ২০২৫")
        assertEquals(0, TestSupport.leave("current_affairs_list", a))
    }
}
