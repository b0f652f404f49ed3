/*
 * Compares a newly finished exam result with the user's stored result for the same exam and starts
 * the follow-up database reads. When the stored snapshot arrives, it works out whether this is a
 * first attempt, how many more answers are correct, and whether the pass status flipped. These
 * values go to a one-shot read of the exam's participant node, which is found by id or else by
 * matching name. They also go to a one-shot read of the user's stats, whose listener continues the
 * write chain.
 */
package com.velnonor.livemcq

import android.content.SharedPreferences
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class ResultLookupListener(
    private val cutMark: Double,
    private val correctAnswers: Int,
    private val isPassed: Boolean,
    private val nodeName: String,
    private val examId: String,
    private val examName: String,
    private val uid: String,
    private val totalQuestions: Int,
    private val wrongAnswers: Int,
    private val sharedPref: SharedPreferences,
    private val examResultsRef: DatabaseReference,
    private val meritModel: MeritModel,
    private val activity: ResultActivity
) : ValueEventListener {

    override fun onDataChange(resultSnap: DataSnapshot) {
        // An absent snapshot means no earlier result is stored, so each previous value below falls
        // back to zero or not passed.
        val isFirstTime = !resultSnap.exists()
        val prevCorrect = if (resultSnap.exists()) resultSnap.child("correct").getSafeInt() else 0
        val prevWrong = if (resultSnap.exists()) resultSnap.child("wrong").getSafeInt() else 0
        // The previous pass status is recomputed from the stored score against the current cut
        // mark rather than read from a stored flag.
        val prevPassed = if (resultSnap.exists()) resultSnap.child("score").getSafeDouble() >= cutMark else false
        // Improvement never goes negative: with 7 previously correct, 5 now gives 0 and 9 now
        // gives 2.
        val improvement = if (correctAnswers > prevCorrect) correctAnswers - prevCorrect else 0

        // A first attempt has prevPassed false, so passing the first time counts as +1.
        val passedStatusChange = when {
            !prevPassed && isPassed -> 1
            prevPassed && !isPassed -> -1
            else -> 0
        }

        val dbRef = FirebaseDatabase.getInstance().getReference(nodeName)

        // When the id is empty, the exam is located by querying for children whose name equals
        // examName.
        if (examId.isNotEmpty()) {
            dbRef.child(examId).addListenerForSingleValueEvent(
                ParticipantUpdateListener(isFirstTime, passedStatusChange, dbRef, examId)
            )
        } else {
            dbRef.orderByChild("name").equalTo(examName).addListenerForSingleValueEvent(
                FirstChildUpdateListener(isFirstTime, passedStatusChange, dbRef)
            )
        }

        // This read starts without waiting for the participant update above, so the two may finish
        // in either order.
        val statsRef = FirebaseDatabase.getInstance().getReference("users").child(uid).child("stats")

        statsRef.addListenerForSingleValueEvent(
            StatsUpdateListener(
                isFirstTime = isFirstTime,
                totalQuestions = totalQuestions,
                passedStatusChange = passedStatusChange,
                isPassed = isPassed,
                prevPassed = prevPassed,
                improvement = improvement,
                correctAnswers = correctAnswers,
                prevCorrect = prevCorrect,
                wrongAnswers = wrongAnswers,
                prevWrong = prevWrong,
                statsRef = statsRef,
                sharedPref = sharedPref,
                examResultsRef = examResultsRef,
                uid = uid,
                meritModel = meritModel,
                activity = activity,
                cutMark = cutMark
            )
        )
    }

    /**
     * Errors are dropped, so a cancelled read leaves the stats and ranking untouched.
     */
    override fun onCancelled(error: DatabaseError) {}
}
