/*
 * Fills a ResultActivity's merit position, examinee count and pass count from a snapshot of result
 * entries whose keys are compared with uid. Each entry is read into a MeritModel, and the entries
 * are ranked by score. The pass mark is cutMark as given by the caller, not worked out here from a
 * question count.
 */
package com.velnonor.livemcq

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class RankingListener(private val resultActivity: ResultActivity, private val uid: String, private val cutMark: Double) : ValueEventListener {
    override fun onCancelled(error: DatabaseError) {}

    override fun onDataChange(snap: DataSnapshot) {
        val allEntries = ArrayList<Pair<String, MeritModel>>()
        if (snap.exists()) for (c in snap.children) {
            val m = MeritModel(c.key ?: "", c.child("name").getSafeString("Student"), c.child("correct").getSafeInt(), c.child("wrong").getSafeInt(), c.child("score").getSafeDouble())
            allEntries.add(Pair(c.key ?: "", m))
        }
        if (allEntries.size > 1) allEntries.sortByDescending { it.second.score }

        // A uid with no entry gives -1 + 1 = 0, which is shown as "-".
        val myPos = allEntries.indexOfFirst { it.first == uid } + 1
        if (myPos > 0) resultActivity.tvMeritPosition.text = myPos.toString() else resultActivity.tvMeritPosition.text = "-"

        resultActivity.tvTotalExaminee.text = "${allEntries.size}"
        // The comparison is inclusive, so a score equal to cutMark counts as passed.
        resultActivity.tvPassed.text = "${allEntries.count { it.second.score >= cutMark }}"
    }
}
