/*
 * Reads one exam's database node, builds an Exam from its fields and then opens it along one of
 * three paths. Study exams (nodeName "study_exams") go straight to QuestionActivity. Other exams
 * show the activity's start dialog, after a per-user attempt check under
 * users/uid/participatedExams/examId when someone is signed in. Exams outside the "Free Exam"
 * category that are not study exams first go through activity.checkPackageAndOpen, which receives
 * the start lambda as its continuation.
 */
package com.velnonor.livemcq

import android.content.Intent
import android.widget.Toast
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class MainActivityNavigateToExamClosure(private val examId: String, private val nodeName: String, private val activity: MainActivity) : ValueEventListener {
    override fun onDataChange(snap: DataSnapshot) {
        if (snap.exists()) {
            val name = snap.child("name").getSafeString()
            val category = snap.child("category").getSafeString()
            val max = snap.child("maxAttempts").getSafeInt()
            // timeLimit passes 30 as the fallback value to getSafeInt.
            val time = snap.child("timeLimit").getSafeInt(30)
            // The question count is the number of children under questions, so an exam with no
            // questions node gets 0.
            val qCount = snap.child("questions").childrenCount.toInt()
            val negMark = snap.child("negativeMark").getSafeDouble()
            val syllabus = snap.child("syllabus").getSafeString()

            val exam = Exam(examId, name, category, "", "Active", 0, qCount, time, max, negativeMark = negMark, nodeName = nodeName, syllabus = syllabus)

            // Kept as a lambda so it can run at once or be handed to checkPackageAndOpen to run
            // later.
            val start = {
                if (nodeName == "study_exams") {
                    val intent = Intent(activity, QuestionActivity::class.java)
                    intent.putExtra("EXAM_NAME", name); intent.putExtra("EXAM_ID", examId)
                    intent.putExtra("EXAM_TIME", time); intent.putExtra("NODE_NAME", nodeName)
                    activity.startActivity(intent)
                } else {
                    val uid = FirebaseAuth.getInstance().currentUser?.uid
                    if (uid != null) {
                        val ref = FirebaseDatabase.getInstance().getReference("users").child(uid).child("participatedExams").child(examId)
                        ref.addListenerForSingleValueEvent(object : ValueEventListener {
                            override fun onDataChange(s: DataSnapshot) {
                                val attempts = s.child("attemptsCount").getSafeInt()
                                // A max of 0 or less disables the limit. With max 3, an
                                // attemptsCount of 3 shows the limit toast, while 2 opens the
                                // dialog with 2 passed in.
                                if (max > 0 && attempts >= max) {
                                    Toast.makeText(activity, "সর্বোচ্চ চেষ্টার সীমা অতিক্রম করেছেন", Toast.LENGTH_LONG).show()
                                } else {
                                    activity.showBannerExamStartDialog(exam, ref, attempts)
                                }
                            }
                            override fun onCancelled(e: DatabaseError) { Toast.makeText(activity, activity.getString(R.string.error_loading), Toast.LENGTH_SHORT).show() }
                        })
                    } else {
                        // With no signed-in user, the dialog gets no attempts reference and an
                        // attempt count of 0.
                        activity.showBannerExamStartDialog(exam, null, 0)
                    }
                }
            }

            if (category == "Free Exam" || nodeName == "study_exams") start() else activity.checkPackageAndOpen { start() }
        }
    }
    override fun onCancelled(error: DatabaseError) {}
}
