/*
 * Before an exam starts, reads the attempt record at ref. Once the count has reached the exam's
 * limit it shows a toast. Otherwise it stores the incremented count and opens the exam.
 */
package com.velnonor.livemcq

import android.widget.Toast
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

class ProceedStartExamListener(
    private val exam: Exam,
    private val routineActivity: RoutineActivity,
    private val ref: DatabaseReference
) : ValueEventListener {

    override fun onDataChange(snapshot: DataSnapshot) {
        val attempts = snapshot.child("attemptsCount").getSafeInt()
        // A maxAttempts of zero or less means no limit. With maxAttempts 3, an attemptsCount of 3
        // shows the toast, while 2 is stored as 3 and the exam starts.
        if (exam.maxAttempts > 0 && attempts >= exam.maxAttempts) {
            Toast.makeText(
                routineActivity,
                routineActivity.getString(R.string.max_attempts_reached, exam.maxAttempts),
                Toast.LENGTH_LONG
            ).show()
        } else {
            ref.child("attemptsCount").setValue(attempts + 1)
            routineActivity.startExamActivity(exam)
        }
    }

    override fun onCancelled(error: DatabaseError) {
        routineActivity.startExamActivity(exam)
    }
}
