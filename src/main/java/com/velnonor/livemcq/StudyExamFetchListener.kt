/*
 * Final step of loading an exam by ID: parses study_exams/examId, then calls
 * RoutineActivity.onExamFetched on success or onExamNotFound otherwise, passing the progress bar
 * each time.
 */
package com.velnonor.livemcq

import android.util.Log
import android.widget.ProgressBar
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

/** Inner listener: look in study_exams after regular exams. */
class StudyExamFetchListener(
    private val examId: String,
    private val routineActivity: RoutineActivity,
    private val pb: ProgressBar
) : ValueEventListener {

    override fun onDataChange(studySnapshot: DataSnapshot) {
        Log.d("RoutineActivity", "study_exams/$examId exists=${studySnapshot.exists()}")
        // As in the exams step, a node that exists but fails to parse counts as not found.
        val exam = routineActivity.parseExam(studySnapshot, "study_exams")
        if (exam != null) {
            RoutineActivity.onExamFetched(routineActivity, pb, exam)
        } else {
            RoutineActivity.onExamNotFound(routineActivity, pb, examId)
        }
    }

    /**
     * Cancellation is reported as not found.
     */
    override fun onCancelled(e: DatabaseError) {
        RoutineActivity.onExamNotFound(routineActivity, pb, examId)
    }
}
