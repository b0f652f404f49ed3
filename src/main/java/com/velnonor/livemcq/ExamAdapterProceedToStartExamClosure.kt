/*
 * Counts an exam's questions from a snapshot, then opens the start dialog. With a uid, it first
 * reads that user's participatedExams entry for the exam and hands control to AttemptsListener.
 * Without one, the dialog opens with no reference and zero attempts.
 */
package com.velnonor.livemcq

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class ExamAdapterProceedToStartExamClosure(
    private val uid: String?,
    private val exam: Exam,
    private val adapter: ExamAdapter
) : ValueEventListener {
    override fun onDataChange(qSnapshot: DataSnapshot) {
        val qCount = qSnapshot.childrenCount.toInt()
        if (uid != null) {
            val ref = FirebaseDatabase.getInstance().getReference("users").child(uid).child("participatedExams").child(exam.id)
            ref.addListenerForSingleValueEvent(AttemptsListener(exam, adapter, ref, qCount))
        } else {
            adapter.showStartDialog(exam, null, 0, qCount, exam.timeLimit)
        }
    }
    override fun onCancelled(error: DatabaseError) {
        // A failed question read still opens the dialog, but with zero questions and a fixed limit
        // of 30 instead of the exam's own timeLimit.
        adapter.showStartDialog(exam, null, 0, 0, 30)
    }
}
