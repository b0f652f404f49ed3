package com.velnonor.livemcq

import android.widget.Toast
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class HistoryDataListener(private val examName: String, private val resultActivity: ResultActivity, private val userName: String) : ValueEventListener {
    override fun onCancelled(error: DatabaseError) {}

    override fun onDataChange(questionSnap: DataSnapshot) {
        val totalQuestions = if (questionSnap.exists()) questionSnap.childrenCount.toInt() else 50
        FirebaseDatabase.getInstance().getReference("exam_results").child(examName).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snap: DataSnapshot) {
                val questions = ArrayList<Question>()
                for (qSnap in questionSnap.children) {
                    try {
                        var oA = getSafeString(qSnap.child("optionA")); var oB = getSafeString(qSnap.child("optionB")); var oC = getSafeString(qSnap.child("optionC")); var oD = getSafeString(qSnap.child("optionD"))
                        // An "options" list with at least four entries takes precedence over the optionA..D fields
                        if (qSnap.hasChild("options")) { val opS = qSnap.child("options"); if (opS.childrenCount >= 4) { oA = getSafeString(opS.child("0")); oB = getSafeString(opS.child("1")); oC = getSafeString(opS.child("2")); oD = getSafeString(opS.child("3")) } }
                        var cAns = getSafeString(qSnap.child("correctAnswer"))
                        // Fall back to the numeric "correct" index when no answer letter is stored
                        if (cAns.isEmpty() && qSnap.hasChild("correct")) { val idx = getSafeInt(qSnap.child("correct")); cAns = when(idx) { 0 -> "A"; 1 -> "B"; 2 -> "C"; 3 -> "D"; else -> "A" } }
                        questions.add(Question(qSnap.key ?: "", getSafeString(qSnap.child("question")), oA, oB, oC, oD, cAns, "", getSafeString(qSnap.child("explanation"))))
                    } catch (e: Exception) {}
                }
                if (questions.isNotEmpty()) resultActivity.rvQuestions.adapter = QuestionReviewAdapter(questions)

                val list = ArrayList<Pair<String, MeritModel>>()
                var myModel: MeritModel? = null; var myKey = ""
                if (snap.exists()) for (c in snap.children) {
                    val m = MeritModel(c.key ?: "", getSafeString(c.child("name"), "Student"), getSafeInt(c.child("correct")), getSafeInt(c.child("wrong")), getSafeDouble(c.child("score")))
                    list.add(Pair(c.key ?: "", m))
                    if (m.name == userName && myModel == null) { myModel = m; myKey = c.key ?: "" }
                }
                if (myModel != null) {
                    val myC = myModel.correct; val myW = myModel.wrong; val myS = myModel.score
                    resultActivity.updateUI(myS, totalQuestions, myC, myW)
                    if (list.size > 1) list.sortByDescending { it.second.score }
                    val rankPos = list.indexOfFirst { it.first == myKey } + 1
                    // Pass mark is 40% of the question count
                    val cut = totalQuestions * 0.4
                    if (rankPos > 0) resultActivity.tvMeritPosition.text = rankPos.toString() else resultActivity.tvMeritPosition.text = "-"
                    resultActivity.tvTotalExaminee.text = "${list.size}"
                    resultActivity.tvPassed.text = "${list.count { it.second.score >= cut }}"
                } else Toast.makeText(resultActivity, resultActivity.getString(R.string.data_not_found), Toast.LENGTH_SHORT).show()
            }
            override fun onCancelled(error: DatabaseError) {}
        })
    }
}
