/*
 * Second stage of the title search: finds the first study exams child whose cleaned name equals
 * the cleaned title and parses it as a study_exams entry. Each callback ends the lookup by calling
 * exactly one of onFound or onNotFound.
 */
package com.velnonor.livemcq

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class ExamByTitleStudyListener(
    private val title: String,
    private val routineActivity: RoutineActivity,
    private val onNotFound: () -> Unit,
    private val onFound: (Exam) -> Unit
) : ValueEventListener {

    override fun onDataChange(studySnapshot: DataSnapshot) {
        var studyFound = false

        if (studySnapshot.exists()) {
            val match = studySnapshot.children.firstOrNull { child ->
                val name = child.child("name").getSafeString()
                RoutineActivity.cleanStr(name) == RoutineActivity.cleanStr(title)
            }
            match?.let { snap ->
                routineActivity.parseExam(snap, "study_exams")?.let { exam ->
                    studyFound = true
                    onFound(exam)
                }
            }
        }

        // Reached for an empty snapshot, for no matching name, and for a match that parseExam
        // returns null for.
        if (!studyFound) onNotFound()
    }

    override fun onCancelled(error: DatabaseError) {
        onNotFound()
    }
}
