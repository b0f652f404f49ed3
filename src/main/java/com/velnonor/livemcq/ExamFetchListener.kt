/*
 * Reads exams/examId, parses it as an exams entry and, on success, passes it with the progress bar
 * to RoutineActivity.onExamFetched.
 */
package com.velnonor.livemcq

import android.util.Log
import android.widget.ProgressBar
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

/** Fetches a single exam by ID; only checks exams node (study_exams checked by StudyExamFetchListener). */
class ExamFetchListener(
    private val examId: String,
    private val routineActivity: RoutineActivity,
    private val pb: ProgressBar
) : ValueEventListener {

    override fun onDataChange(snapshot: DataSnapshot) {
        Log.d("RoutineActivity", "exams/$examId exists=${snapshot.exists()}")
        // The branch depends on what parseExam returns, not on exists(), so a node that exists but
        // fails to parse also goes on to study_exams.
        val exam = routineActivity.parseExam(snapshot, "exams")
        if (exam != null) {
            RoutineActivity.onExamFetched(routineActivity, pb, exam)
            return
        }
        // Fallback: check study_exams
        FirebaseDatabase.getInstance().getReference("study_exams").child(examId)
            .addListenerForSingleValueEvent(StudyExamFetchListener(examId, routineActivity, pb))
    }

    /**
     * A cancelled read skips study_exams and reports not found straight away.
     */
    override fun onCancelled(e: DatabaseError) {
        Log.e("RoutineActivity", "Firebase cancelled: ${e.message}")
        RoutineActivity.onExamNotFound(routineActivity, pb, examId)
    }
}
