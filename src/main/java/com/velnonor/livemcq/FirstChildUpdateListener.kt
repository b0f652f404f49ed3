/*
 * Updates one exam's participants and passedCount counters under dbRef each time the listened
 * snapshot changes. It takes the exam id from the key of the snapshot's first child. Both writes
 * are server-side increments, so a participants step of 0 leaves that counter unchanged.
 */
package com.velnonor.livemcq

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener

class FirstChildUpdateListener(private val isFirstTime: Boolean, private val passedStatusChange: Int, private val dbRef: DatabaseReference) : ValueEventListener {
    override fun onCancelled(error: DatabaseError) {}
    override fun onDataChange(snapshot: DataSnapshot) {
        if (snapshot.exists()) {
            val postSnapshot = snapshot.children.first()
            // A null key ends the callback before either write.
            val examId = postSnapshot.key ?: return
            // Increments, so that another examinee's update at the same time isn't overwritten
            dbRef.child(examId).child("participants").setValue(ServerValue.increment(if (isFirstTime) 1L else 0L))
            dbRef.child(examId).child("passedCount").setValue(ServerValue.increment(passedStatusChange.toLong()))
        }
    }
}
