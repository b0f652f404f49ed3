/*
 * Searches the exams snapshot for a child whose name matches the title and passes the parsed exam
 * to onFound. If nothing usable is found, the search moves to a one-time read of studyExamsRef,
 * and that listener reports the final result.
 */
package com.velnonor.livemcq

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

class ExamByTitleListener(
    private val title: String,
    private val routineActivity: RoutineActivity,
    private val studyExamsRef: DatabaseReference,
    private val onFound: (Exam) -> Unit,
    private val onNotFound: () -> Unit
) : ValueEventListener {

    override fun onDataChange(snapshot: DataSnapshot) {
        var found = false

        if (snapshot.exists()) {
            // Only the first child whose cleanStr name equals the cleaned title is parsed; a later
            // child with the same name is never tried.
            val match = snapshot.children.firstOrNull { child ->
                val name = child.child("name").getSafeString()
                RoutineActivity.cleanStr(name) == RoutineActivity.cleanStr(title)
            }
            match?.let { snap ->
                routineActivity.parseExam(snap, "exams")?.let { exam ->
                    found = true
                    onFound(exam)
                }
            }
        }

        if (!found) {
            studyExamsRef.addListenerForSingleValueEvent(
                ExamByTitleStudyListener(title, routineActivity, onNotFound, onFound)
            )
        }
    }

    /**
     * When this read is cancelled, study exams are not searched.
     */
    override fun onCancelled(error: DatabaseError) {
        onNotFound()
    }
}
