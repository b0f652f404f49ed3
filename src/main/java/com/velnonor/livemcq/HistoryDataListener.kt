/*
 * Fills a ResultActivity's result screen from two reads: first the question snapshot this listener
 * receives, then a one-time read of exam_results for examName. The questions become a review list.
 * The result entries become MeritModels ranked by score, which give the user's score, merit
 * position, examinee count and pass count. The second read starts only after the first listener
 * fires, so both snapshots are at hand when the screen is filled.
 */
package com.velnonor.livemcq

import android.widget.Toast
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class HistoryDataListener(private val examName: String, private val resultActivity: ResultActivity, private val uid: String) : ValueEventListener {
    override fun onCancelled(error: DatabaseError) {}

    override fun onDataChange(questionSnap: DataSnapshot) {
        // When the question node is absent the count falls back to 50, which then feeds both
        // updateUI and the pass mark.
        val totalQuestions = if (questionSnap.exists()) questionSnap.childrenCount.toInt() else 50
        FirebaseDatabase.getInstance().getReference("exam_results").child(examName).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snap: DataSnapshot) {
                val questions = ArrayList<Question>()
                for (qSnap in questionSnap.children) {
                    try {
                        var oA = qSnap.child("optionA").getSafeString(); var oB = qSnap.child("optionB").getSafeString(); var oC = qSnap.child("optionC").getSafeString(); var oD = qSnap.child("optionD").getSafeString()
                        // An "options" list with at least four entries takes precedence over the optionA..D fields
                        if (qSnap.hasChild("options")) { val opS = qSnap.child("options"); if (opS.childrenCount >= 4) { oA = opS.child("0").getSafeString(); oB = opS.child("1").getSafeString(); oC = opS.child("2").getSafeString(); oD = opS.child("3").getSafeString() } }
                        var cAns = qSnap.child("correctAnswer").getSafeString()
                        // Fall back to the numeric "correct" index when no answer letter is stored
                        if (cAns.isEmpty() && qSnap.hasChild("correct")) { val idx = qSnap.child("correct").getSafeInt(); cAns = when(idx) { 0 -> "A"; 1 -> "B"; 2 -> "C"; 3 -> "D"; else -> "A" } }
                        // A question whose fields throw while being read is dropped by the empty
                        // catch, so the review list can be shorter than totalQuestions.
                        questions.add(Question(qSnap.key ?: "", qSnap.child("question").getSafeString(), oA, oB, oC, oD, cAns, "", qSnap.child("explanation").getSafeString()))
                    } catch (e: Exception) {}
                }
                // If no question parsed, whatever adapter rvQuestions already has is kept.
                if (questions.isNotEmpty()) resultActivity.rvQuestions.adapter = QuestionReviewAdapter(questions)

                val list = ArrayList<Pair<String, MeritModel>>()
                var myModel: MeritModel? = null; var myKey = ""
                if (snap.exists()) for (c in snap.children) {
                    val m = MeritModel(c.key ?: "", c.child("name").getSafeString("Student"), c.child("correct").getSafeInt(), c.child("wrong").getSafeInt(), c.child("score").getSafeDouble())
                    list.add(Pair(c.key ?: "", m))
                    // Only the first entry whose key equals uid is taken as the user's own.
                    if (c.key == uid && myModel == null) { myModel = m; myKey = c.key ?: "" }
                }
                if (myModel != null) {
                    resultActivity.updateUI(myModel.score, totalQuestions, myModel.correct, myModel.wrong)
                    // The sort is stable, so equal scores keep their stored order: entries stored
                    // as 30, 45, 45 with the user last become 45, 45 (user), 30, giving rank 2.
                    if (list.size > 1) list.sortByDescending { it.second.score }
                    // Adding 1 turns the zero-based index into a one-based rank.
                    val rankPos = list.indexOfFirst { it.first == myKey } + 1
                    // Pass mark is 40% of the question count
                    val cut = totalQuestions * 0.4
                    if (rankPos > 0) resultActivity.tvMeritPosition.text = rankPos.toString() else resultActivity.tvMeritPosition.text = "-"
                    resultActivity.tvTotalExaminee.text = "${list.size}"
                    // With 50 questions the cut is 20.0, and a score of exactly 20.0 counts as
                    // passed.
                    resultActivity.tvPassed.text = "${list.count { it.second.score >= cut }}"
                } else Toast.makeText(resultActivity, resultActivity.getString(R.string.data_not_found), Toast.LENGTH_SHORT).show()
            }
            // A cancelled results read shows an error toast, whereas a cancelled question read is
            // ignored.
            override fun onCancelled(error: DatabaseError) { Toast.makeText(resultActivity, resultActivity.getString(R.string.error_loading), Toast.LENGTH_SHORT).show() }
        })
    }
}
