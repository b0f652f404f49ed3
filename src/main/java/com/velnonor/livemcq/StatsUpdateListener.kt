/*
 * Reads the user's aggregate stats, applies the deltas from comparing this attempt with the
 * previous one, and writes them back in one multi-path update. Once that write completes, the new
 * totals are cached in SharedPreferences and the merit entry is stored under the user's uid. Only
 * if that store succeeds does a ranking read start on the exam results. Monthly and yearly score
 * buckets are keyed by the device's current calendar date.
 */
package com.velnonor.livemcq

import android.content.SharedPreferences
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import java.util.Calendar
import java.util.Locale

class StatsUpdateListener(
    private val isFirstTime: Boolean,
    private val totalQuestions: Int,
    private val passedStatusChange: Int,
    private val isPassed: Boolean,
    private val prevPassed: Boolean,
    private val improvement: Int,
    private val correctAnswers: Int,
    private val prevCorrect: Int,
    private val wrongAnswers: Int,
    private val prevWrong: Int,
    private val statsRef: DatabaseReference,
    private val sharedPref: SharedPreferences,
    private val examResultsRef: DatabaseReference,
    private val uid: String,
    private val meritModel: MeritModel,
    private val activity: ResultActivity,
    private val cutMark: Double
) : ValueEventListener {

    override fun onDataChange(statsSnapshot: DataSnapshot) {

        val currentTotalExams = statsSnapshot.child("totalExams").getSafeInt()
        val currentPassedExams = statsSnapshot.child("passedExams").getSafeInt()
        val currentFailedExams = statsSnapshot.child("failedExams").getSafeInt()
        val currentTotalQuestions = statsSnapshot.child("totalQuestionsPlayed").getSafeInt()
        val currentTotalCorrect = statsSnapshot.child("totalCorrectAnswers").getSafeInt()
        val currentTotalWrong = statsSnapshot.child("totalWrongAnswers").getSafeInt()

        val cal = Calendar.getInstance()
        val year = cal.get(Calendar.YEAR).toString()
        // Calendar.MONTH is zero-based, hence the +1; month 3 becomes "03", giving keys like
        // year_03.
        val month = String.format(Locale.US, "%02d", cal.get(Calendar.MONTH) + 1)
        val yearMonth = "${year}_$month"

        val currentMonthlyScore = statsSnapshot.child("monthlyScore").child(yearMonth).getSafeInt()
        val currentYearlyScore = statsSnapshot.child("yearlyScore").child(year).getSafeInt()

        // Stats calculation & update
        val updates = HashMap<String, Any>()

        // A retake leaves the exam and question counts as they were; only a first attempt adds 1
        // exam and its totalQuestions.
        if (isFirstTime) {
            updates["totalExams"] = currentTotalExams + 1
            updates["totalQuestionsPlayed"] = currentTotalQuestions + totalQuestions
        } else {
            updates["totalExams"] = currentTotalExams
            updates["totalQuestionsPlayed"] = currentTotalQuestions
        }

        // passedStatusChange already includes a first-time pass as +1.
        updates["passedExams"] = currentPassedExams + passedStatusChange

        var failedDelta = 0
        // The failed count mirrors the passed count: a first-time fail or a pass-to-fail retake
        // adds 1, and a fail-to-pass retake subtracts 1. A first-time pass adds 0 here.
        if ((isFirstTime && !isPassed) || (!isPassed && prevPassed)) failedDelta = 1
        else if (isPassed && !prevPassed && !isFirstTime) failedDelta = -1
        updates["failedExams"] = currentFailedExams + failedDelta

        // Only the improvement is added, so a retake with fewer correct answers adds nothing.
        updates["totalCorrectAnswers"] = currentTotalCorrect + improvement

        // The difference can be negative: 4 wrong before and 2 now subtracts 2. On a first
        // attempt, prevWrong comes in as 0.
        if (correctAnswers > prevCorrect || isFirstTime) {
            updates["totalWrongAnswers"] = currentTotalWrong + (wrongAnswers - prevWrong)
        } else {
            updates["totalWrongAnswers"] = currentTotalWrong
        }

        // Slash-separated keys make updateChildren write nested paths, leaving other months and
        // years untouched.
        updates["monthlyScore/$yearMonth"] = currentMonthlyScore + improvement
        updates["yearlyScore/$year"] = currentYearlyScore + improvement

        // addOnCompleteListener fires on failure too, so the cache and merit write still run if
        // the stats update failed.
        statsRef.updateChildren(updates).addOnCompleteListener {
            sharedPref.edit().apply {
                // Values are read back from the updates map, and all six keys hold Int values.
                putInt("totalExams", updates["totalExams"] as? Int ?: 0)
                putInt("passedExams", updates["passedExams"] as? Int ?: 0)
                putInt("failedExams", updates["failedExams"] as? Int ?: 0)
                putInt("totalQuestionsPlayed", updates["totalQuestionsPlayed"] as? Int ?: 0)
                putInt("totalCorrectAnswers", updates["totalCorrectAnswers"] as? Int ?: 0)
                putInt("totalWrongAnswers", updates["totalWrongAnswers"] as? Int ?: 0)
                apply()
            }

            // The ranking read waits for this write so that it sees this user's entry.
            examResultsRef.child(uid).setValue(meritModel)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        examResultsRef.addListenerForSingleValueEvent(
                            RankingListener(activity, uid, cutMark)
                        )
                    }
                }
        }
    }

    /**
     * Cancellation is ignored, so no stats write, cache update or ranking follows.
     */
    override fun onCancelled(error: DatabaseError) {}
}
