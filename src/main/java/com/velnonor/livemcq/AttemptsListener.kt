/*
 * Reads the signed-in user's stored attempt count for one exam, then either blocks the start with
 * a long toast or opens the adapter's start dialog. The question count and the database reference
 * it listens on are passed through unchanged to showStartDialog.
 */
package com.velnonor.livemcq

import android.widget.Toast
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

class AttemptsListener(
    private val exam: Exam,
    private val adapter: ExamAdapter,
    private val ref: DatabaseReference,
    private val qCount: Int
) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        val currentAttempts = snapshot.child("attemptsCount").getSafeInt()
        // A maxAttempts of 0 or below means no limit; with a limit of 3 and 3 recorded attempts,
        // the toast shows and no dialog opens.
        if (exam.maxAttempts > 0 && currentAttempts >= exam.maxAttempts) {
            Toast.makeText(adapter.context, adapter.context.getString(R.string.max_attempts_reached, exam.maxAttempts), Toast.LENGTH_LONG).show()
        } else {
            adapter.showStartDialog(exam, ref, currentAttempts, qCount, exam.timeLimit)
        }
    }
    /**
     * A failed read shows a short toast and opens no dialog.
     */
    override fun onCancelled(error: DatabaseError) {
        Toast.makeText(adapter.context, "\u09a1\u09be\u099f\u09be \u09b2\u09cb\u09a1 \u0995\u09b0\u09a4\u09c7 \u09b8\u09ae\u09b8\u09cd\u09af\u09be \u09b9\u09df\u09c7\u099b\u09c7", Toast.LENGTH_SHORT).show()
    }
}
