/*
 * Runs the exam flow end to end under Robolectric. Each test starts from a reset store holding two
 * five-question exams: e1 in Free Exam and e2 in BCS Model Test, both allowing one minute, one
 * attempt and a 0.25 negative mark. A signed-up user is in place, and the splash screen has
 * already run for them. The helpers chain the screens: tapStart presses a named exam's start
 * button, startFreeExam goes on through the start dialog into QuestionActivity, and answer taps
 * options and submits, returning the ResultActivity. The main looper moves only when settle is
 * called, so timers and database callbacks run at those points.
 */
package com.velnonor.livemcq

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Exam list, start, take and submit, result, history, merit list. */
@RunWith(RobolectricTestRunner::class)
class ExamTest {

    /**
     * setUp sets this to the signed-up user's id, which the users/ paths in later checks use.
     */
    private lateinit var uid: String
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        TestSupport.reset()
        // Every question's correct answer is A, so an answer string such as AAAB gives 3 correct
        // and 1 wrong.
        val questions = (1..5).associate { "q$it" to mapOf("question" to "প্রশ্ন $it", "optionA" to "a", "optionB" to "b", "optionC" to "c", "optionD" to "d", "correctAnswer" to "A") }
        // The timer test shows timeLimit 1 running out after about 60 seconds.
        val exam = mapOf("name" to "Free Test", "category" to "Free Exam", "status" to "Active", "timeLimit" to 1, "maxAttempts" to 1, "negativeMark" to 0.25, "questions" to questions)
        TestSupport.put("exams/e1", exam)
        // e2 copies e1 under another name and the BCS Model Test category, whose start dialog
        // offers the package screen.
        TestSupport.put("exams/e2", exam + mapOf("name" to "Paid Test", "category" to "BCS Model Test"))
        uid = login("rahim@example.com", "Rahim")
    }

    /** Sign up, then the app's start caches the profile, as for a user opening the app. */
    private fun login(email: String, name: String): String {
        // Signing out first makes the new account the current user, so a second login switches
        // users.
        FirebaseAuth.getInstance().signOut()
        // The phone number comes from the email's length: 17 characters gives 017 + 00000017 =
        // 01700000017.
        val id = TestSupport.signUp(email, name = name, phone = "017" + email.length.toString().padStart(8, '0'))
        // Only the splash screen is built; whatever it starts next is never built.
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        settle(2)
        return id
    }

    /**
     * Advances the main looper's clock, running every posted or delayed task that falls due within
     * the span, which defaults to 1 second.
     */
    private fun settle(seconds: Long = 1) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * setClass points the given intent at cls, so callers can pass a bare Intent with extras or
     * the intent a screen started. The activity is created, started and resumed before the looper
     * settles.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(cls, intent.setClass(app, cls)).setup().get().also { settle() }

    private fun category(name: String) = open(FreeExamActivity::class.java, Intent().putExtra("CATEGORY_FILTER", name))

    /**
     * The scroll comes first so the row is laid out and bound. The !! fails when no holder is
     * bound at pos.
     */
    private fun item(rv: RecyclerView, pos: Int): View {
        rv.scrollToPosition(pos); settle()
        return rv.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    private fun exams(a: Activity, id: Int = R.id.recyclerViewExams) = a.findViewById<RecyclerView>(id)

    /** Tap start on the named exam of a list; returns the screen. */
    private fun tapStart(a: Activity, name: String, id: Int = R.id.recyclerViewExams): Activity {
        val rv = exams(a, id)
        // Scans the rows in order, scrolling each into view, and takes the first whose name
        // matches; first throws when no row has that name.
        val pos = (0 until rv.adapter!!.itemCount).first { item(rv, it).findViewById<TextView>(R.id.tvExamName).text == name }
        item(rv, pos).findViewById<View>(R.id.btnStartExam).performClick(); settle()
        // Returns the list itself, from which the caller reads the started intent or the latest
        // dialog.
        return a
    }

    /** Free Exam list -> start -> start dialog's continue: the exam screen. */
    private fun startFreeExam(): QuestionActivity {
        val list = tapStart(category("Free Exam"), "Free Test")
        // Continuing from the dialog starts QuestionActivity, whose intent is then built here.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnContinueExam).performClick()
        return open(QuestionActivity::class.java, shadowOf(list).nextStartedActivity)
    }

    private fun answer(q: QuestionActivity, answers: String): ResultActivity {
        // Character i answers question i, and questions past the end of the string stay
        // unanswered.
        answers.forEachIndexed { i, c -> item(q.findViewById(R.id.rvQuestions), i).findViewById<View>(option(c)).performClick(); settle() }
        q.findViewById<View>(R.id.btnSubmitHeader).performClick()
        return open(ResultActivity::class.java, shadowOf(q).nextStartedActivity)
    }

    /**
     * Only A to D are mapped, so any other character fails on the !!.
     */
    private fun option(c: Char) = mapOf('A' to R.id.layoutOptionA, 'B' to R.id.layoutOptionB, 'C' to R.id.layoutOptionC, 'D' to R.id.layoutOptionD)[c]!!

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test fun examListPerCategoryWithStatesArchiveAndLinks() {
        // e3 is upcoming with a far-future date, and e4 has ended, which keeps it off the main
        // list.
        TestSupport.put("exams/e3", mapOf("name" to "Soon", "category" to "Free Exam", "status" to "upcoming", "date" to "2099-01-01"))
        TestSupport.put("exams/e4", mapOf("name" to "Old", "category" to "Free Exam", "status" to "Ended"))
        val list = category("Free Exam")
        // Only e3 and e1 are listed; e4 is kept for the archive view.
        assertEquals(2, exams(list).adapter!!.itemCount)
        val soon = item(exams(list), 0)
        assertEquals("আসন্ন", soon.findViewById<TextView>(R.id.tvExamStatus).text)
        // An upcoming exam's start button is disabled.
        assertEquals(false, soon.findViewById<View>(R.id.btnStartExam).isEnabled)
        assertEquals("লাইভ", item(exams(list), 1).findViewById<TextView>(R.id.tvExamStatus).text)
        // an exam that starts at noon in two days counts down to noon, not to midnight
        val start = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(Date(System.currentTimeMillis() + 2 * 86_400_000L)) + "T12:00"
        // The open list picks up a5 after one settle, with no reopen, as row 2.
        TestSupport.put("exams/a5", mapOf("name" to "Noon", "category" to "Free Exam", "status" to "upcoming", "date" to start)); settle()
        val countdown = item(exams(list), 2).findViewById<TextView>(R.id.btnStartExam).text.toString()
        // The expected figures use the same clock: days = left / 86,400,000 and hours = left /
        // 3,600,000 mod 24. The countdown text is the failure message.
        val left = SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.ENGLISH).parse(start)!!.time - System.currentTimeMillis()
        assertTrue(countdown, countdown.contains(": ${left / 86_400_000} দিন ${left / 3_600_000 % 24} ঘ:"))
        // Writing null removes a5 again, so the archive check below sees only e4.
        TestSupport.put("exams/a5", null)
        // The archive view lists only the ended exam, Old.
        list.findViewById<View>(R.id.btnArchive).performClick(); settle()
        assertEquals("Old", item(exams(list), 0).findViewById<TextView>(R.id.tvExamName).text)
        assertEquals(1, exams(list).adapter!!.itemCount)

        val bank = category("Bank Jobs")
        // No exam has the Bank Jobs category, so the empty view shows.
        assertEquals(View.VISIBLE, bank.findViewById<View>(R.id.viewNoData).visibility)
        // Live Exams: free ones for everybody, the paid one once the admin activates the package
        val live = category("Live Exams")
        assertEquals(2, exams(live).adapter!!.itemCount)
        // The package flag is written while the screen is open, and one settle is enough for the
        // list to change.
        TestSupport.put("users/$uid/packageActive", true); settle()
        assertEquals(3, exams(live).adapter!!.itemCount)

        // The merit and result buttons both open ResultHistoryActivity and differ only by
        // VIEW_MODE.
        list.findViewById<View>(R.id.btnRoutine).performClick()
        assertEquals(RoutineActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
        list.findViewById<View>(R.id.btnMerit).performClick()
        val merit = shadowOf(list).nextStartedActivity
        assertEquals(listOf(ResultHistoryActivity::class.java.name, "merit", "Free Exam"), listOf(merit.component!!.className, merit.getStringExtra("VIEW_MODE"), merit.getStringExtra("CATEGORY_FILTER")))
        list.findViewById<View>(R.id.btnResult).performClick()
        assertEquals("result", shadowOf(list).nextStartedActivity.getStringExtra("VIEW_MODE"))
        TestSupport.refresh(list)
        // list, bank and live all read study_progress. After the refresh, leave must report 0 for
        // that path.
        assertEquals(0, TestSupport.leave("users/$uid/study_progress", list, bank, live))
    }

    @Test fun startShowsDialogCountsAttemptsRefusesTheSecondAndAsksPremiumForPaid() {
        val list = tapStart(category("Free Exam"), "Free Test")
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Free Test", dialog.findViewById<TextView>(R.id.tvDialogExamName).text)
        // Questions, time and negative mark all come from e1: 5, 1 minute and 0.25.
        assertEquals(listOf("5", "1 মিনিট", "0.25"), listOf(R.id.tvDialogTotalQ, R.id.tvDialogTime, R.id.tvDialogNegativeMark).map { dialog.findViewById<TextView>(it).text.toString() })
        dialog.findViewById<View>(R.id.btnContinueExam).performClick(); settle()
        // The attempt is counted as soon as the user continues, before the exam screen is built.
        assertEquals(1L, TestSupport.read("users/$uid/participatedExams/e1/attemptsCount"))
        val started = shadowOf(list).nextStartedActivity
        assertEquals(listOf(QuestionActivity::class.java.name, "e1", "exams"), listOf(started.component!!.className, started.getStringExtra("EXAM_ID"), started.getStringExtra("NODE_NAME")))
        // EXAM_TIME carries timeLimit's value of 1.
        assertEquals(1, started.getIntExtra("EXAM_TIME", 0))

        // attemptsCount 1 now equals maxAttempts 1, so the second start shows only the limit
        // toast.
        tapStart(list, "Free Test")
        assertEquals(app.getString(R.string.max_attempts_reached, 1), ShadowToast.getTextOfLatestToast())

        val paid = tapStart(category("BCS Model Test"), "Paid Test")
        // The paid exam's dialog offers the package screen instead of starting.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnBuyPackage).performClick()
        assertEquals(PackageActivity::class.java.name, shadowOf(paid).nextStartedActivity.component!!.className)
        // with the admin's free mode the paid exam starts
        TestSupport.put("settings/app_access/all_features_free", true)
        // The same list is reused, and the free-mode setting takes effect without reopening it.
        tapStart(paid, "Paid Test")
        assertEquals("Paid Test", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvDialogExamName).text)
    }

    @Test fun takeOneAnswerPerQuestionAndSubmitScoresWithNegativeMark() {
        val q = startFreeExam()
        // The counter reads answered over total and starts at 0/5.
        assertEquals("0/5", text(q, R.id.tvQuestionCount))
        item(q.findViewById(R.id.rvQuestions), 0).findViewById<View>(R.id.layoutOptionA).performClick(); settle()
        // The second tap on the same question is ignored: the count stays 1/5, and the tally below
        // counts question 1 as A.
        item(q.findViewById(R.id.rvQuestions), 0).findViewById<View>(R.id.layoutOptionB).performClick(); settle()
        assertEquals("1/5", text(q, R.id.tvQuestionCount))
        // Questions 2 to 4 get A, B and C, and question 5 stays blank.
        for ((i, c) in listOf(1 to 'A', 2 to 'B', 3 to 'C')) { item(q.findViewById(R.id.rvQuestions), i).findViewById<View>(option(c)).performClick(); settle() }
        q.findViewById<View>(R.id.btnSubmitHeader).performClick()
        val result = shadowOf(q).nextStartedActivity
        assertEquals(ResultActivity::class.java.name, result.component!!.className)
        // q1 and q2 are right, q3 and q4 are wrong, and q5 is skipped: 2 correct and 2 wrong.
        assertEquals(listOf(5, 2, 2), listOf("TOTAL_QUESTIONS", "CORRECT_ANSWERS", "WRONG_ANSWERS").map { result.getIntExtra(it, -1) })
        // Score = 2 - 2 × 0.25 = 1.5.
        assertEquals(1.5, result.getDoubleExtra("SCORE", 0.0), 1e-9)
    }

    @Test fun timerRunningOutSubmitsByItself() {
        val q = startFreeExam()
        // After 30 s of the 60 s limit the timer shows between 00:20 and 00:29, a window that
        // allows for the time the settle steps take.
        settle(30)
        assertTrue(text(q, R.id.tvTimer).matches(Regex("00:2\\d")))
        // At 61 s the limit has passed, so the time-over toast shows and ResultActivity starts
        // without a submit tap.
        settle(31)
        assertEquals(app.getString(R.string.time_over), ShadowToast.getTextOfLatestToast())
        assertEquals(ResultActivity::class.java.name, shadowOf(q).nextStartedActivity.component!!.className)
    }

    @Test fun resultsRankTwoUsersUpdateStatsAndKeepTheBestAttempt() {
        // AAAB gives 3 right, 1 wrong and 1 blank, so 3 - 0.25 = 2.75, above the 2.00 cut mark. As
        // the only examinee, the user is 1st of 1 and passes.
        val r1 = answer(startFreeExam(), "AAAB")
        assertEquals(listOf("2.75", "2.00", "পাস", "1", "1", "1"), listOf(R.id.tvScore, R.id.tvCutMark, R.id.tvPassStatus, R.id.tvMeritPosition, R.id.tvTotalExaminee, R.id.tvPassed).map { text(r1, it) })
        val cal = Calendar.getInstance()
        // Stats keys are year_month with a two-digit month, such as 2025_03, and the yearly key is
        // its first four characters, 2025.
        val month = "${cal.get(Calendar.YEAR)}_%02d".format(cal.get(Calendar.MONTH) + 1)
        val stats = TestSupport.read("users/$uid/stats") as Map<*, *>
        // totalQuestionsPlayed counts all 5 questions, including the blank one.
        assertEquals(listOf(1L, 1L, 0L, 3L, 1L, 5L), listOf("totalExams", "passedExams", "failedExams", "totalCorrectAnswers", "totalWrongAnswers", "totalQuestionsPlayed").map { stats[it] })
        assertEquals(3L, (stats["monthlyScore"] as Map<*, *>)[month])
        assertEquals(3L, (stats["yearlyScore"] as Map<*, *>)[month.take(4)])

        // review filter: only the wrong answer
        r1.findViewById<View>(R.id.llFilterQuestions).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, 2, 0)
        // One row remains: q4, the only wrong answer. The blank q5 is not counted as wrong.
        assertEquals(1, r1.findViewById<RecyclerView>(R.id.rvQuestions).adapter!!.itemCount)
        assertEquals(app.getString(R.string.option_wrong), text(r1, R.id.tvFilterText))

        // A second user signs in, and the first user's result stays in the store.
        val uid2 = login("karim@example.com", "Karim")
        val r2 = answer(startFreeExam(), "ABB")
        // ABB gives 1 right and 2 wrong, so 1 - 0.5 = 0.50, under the cut mark. Karim is second of
        // two examinees, and one of them passed.
        assertEquals(listOf("0.50", "ফেল", "2", "2", "1"), listOf(R.id.tvScore, R.id.tvPassStatus, R.id.tvMeritPosition, R.id.tvTotalExaminee, R.id.tvPassed).map { text(r2, it) })
        // The exam's own counters now cover both users.
        assertEquals(listOf(2L, 1L), listOf("participants", "passedCount").map { TestSupport.read("exams/e1/$it") })

        r2.findViewById<View>(R.id.btnViewMeritList).performClick()
        // The merit list ranks Rahim's 2.75 above Karim's 0.50.
        val merit = open(MeritListActivity::class.java, shadowOf(r2).nextStartedActivity)
        val rows = merit.findViewById<RecyclerView>(R.id.rvMerit)
        assertEquals(listOf("1", "Rahim", "2.75", "পাস"), listOf(R.id.tvRank, R.id.tvName, R.id.tvScore, R.id.tvPassStatus).map { item(rows, 0).findViewById<TextView>(it).text.toString() })
        assertEquals(listOf("2", "Karim", "0.50", "ফেল"), listOf(R.id.tvRank, R.id.tvName, R.id.tvScore, R.id.tvPassStatus).map { item(rows, 1).findViewById<TextView>(it).text.toString() })

        // the admin allows a second attempt: a worse one leaves the best attempt and the stats as they were
        TestSupport.put("exams/e1/maxAttempts", 2)
        // The default locale is saved so it can be restored after the run with Bengali digits.
        val locale = Locale.getDefault()
        Locale.setDefault(Locale("bn", "BD")) // this time on a device that writes Bengali digits
        // BBB gives 0 right and 3 wrong, a score of -0.75, which is worse than 0.50.
        answer(startFreeExam(), "BBB")
        Locale.setDefault(locale)
        // There is still one month key, the one built above under the test's original locale, so
        // this run added no key written with other digits.
        assertEquals(setOf(month), (TestSupport.read("users/$uid2/stats/monthlyScore") as Map<*, *>).keys)
        // The stored score is still the earlier 0.5.
        assertEquals(0.5, TestSupport.read("exam_results/Free Test/$uid2/score"))
        // The stats still show one failed exam with 1 correct answer, so the worse attempt changed
        // none of them.
        assertEquals(listOf(1L, 0L, 1L, 1L), listOf("totalExams", "passedExams", "failedExams", "totalCorrectAnswers").map { TestSupport.read("users/$uid2/stats/$it") })
        // passedCount stays 1, because Karim's best attempt still failed.
        assertEquals(1L, TestSupport.read("exams/e1/passedCount"))
    }

    @Test fun historyShowsStoredResultAndOpensMeritList() {
        answer(startFreeExam(), "AAAB")
        // another examinee of the same name, listed before me
        TestSupport.put("exam_results/Free Test/-other", mapOf("name" to "Rahim", "correct" to 0, "wrong" to 5, "score" to -1.25))
        // reached from the Live Exams screen, whose own name is no exam category
        val listening = TestSupport.leave("users/$uid/study_progress") // the exam list's, still open
        val live = category("Live Exams")
        live.findViewById<View>(R.id.btnResult).performClick()
        val history = open(ResultHistoryActivity::class.java, shadowOf(live).nextStartedActivity)
        // Only Free Test has a stored result, so there is one history row.
        assertEquals(1, exams(history, R.id.rvHistory).adapter!!.itemCount)
        // The row's start button opens the stored result.
        tapStart(history, "Free Test", R.id.rvHistory)
        val past = open(ResultActivity::class.java, shadowOf(history).nextStartedActivity)
        // These values are this user's attempt (2.75, 3, 1), not the same-named -1.25 entry, and
        // 2.75 still ranks first.
        assertEquals(listOf("2.75", "3", "1", "1", "পাস"), listOf(R.id.tvScore, R.id.tvCorrectAnswers, R.id.tvWrongAnswers, R.id.tvMeritPosition, R.id.tvPassStatus).map { text(past, it) })
        // The review lists all 5 questions because no filter is set.
        assertEquals(5, past.findViewById<RecyclerView>(R.id.rvQuestions).adapter!!.itemCount)
        TestSupport.refresh(history)
        assertEquals(listening, TestSupport.leave("users/$uid/study_progress", live, history))

        // In merit mode the same row button opens MeritListActivity for that exam name instead of
        // the result.
        val merit = tapStart(open(ResultHistoryActivity::class.java, Intent().putExtra("VIEW_MODE", "merit").putExtra("CATEGORY_FILTER", "Free Exam")), "Free Test", R.id.rvHistory)
        val intent = shadowOf(merit).nextStartedActivity
        assertEquals(listOf(MeritListActivity::class.java.name, "Free Test"), listOf(intent.component!!.className, intent.getStringExtra("EXAM_NAME")))
        // Bank Jobs has no results, so the empty state shows.
        assertEquals(View.VISIBLE, open(ResultHistoryActivity::class.java, Intent().putExtra("CATEGORY_FILTER", "Bank Jobs")).findViewById<View>(R.id.llEmptyState).visibility)
    }

    @Test fun meritListRanksStoredResultsByScore() {
        // Keys u1 to u3 hold scores of 1.0, 3.75 and 2.0, so key order differs from rank order.
        TestSupport.put("exam_results/Quiz", mapOf("u1" to mapOf("name" to "Low", "correct" to 1, "wrong" to 0, "score" to 1.0),
            "u2" to mapOf("name" to "High", "correct" to 4, "wrong" to 1, "score" to 3.75), "u3" to mapOf("name" to "Mid", "correct" to 2, "wrong" to 0, "score" to 2.0)))
        val merit = open(MeritListActivity::class.java, Intent().putExtra("EXAM_NAME", "Quiz").putExtra("TOTAL_QUESTIONS", 5))
        val rows = merit.findViewById<RecyclerView>(R.id.rvMerit)
        // Rows are ranked by score, highest first: 3.75, 2.0, 1.0.
        assertEquals(listOf("High", "Mid", "Low"), (0..2).map { item(rows, it).findViewById<TextView>(R.id.tvName).text.toString() })
        assertEquals(listOf("সঠিক: 4", "ভুল: 1", "পাস"), listOf(R.id.tvCorrect, R.id.tvWrong, R.id.tvPassStatus).map { item(rows, 0).findViewById<TextView>(it).text.toString() })
        assertEquals("ফেল", item(rows, 2).findViewById<TextView>(R.id.tvPassStatus).text)
        // With no EXAM_NAME in the intent, the screen shows only the not-found toast.
        open(MeritListActivity::class.java, Intent())
        assertEquals(app.getString(R.string.data_not_found), ShadowToast.getTextOfLatestToast())
    }
}
