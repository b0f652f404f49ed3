package com.velnonor.livemcq

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

class FirstChildUpdateListener(private val isFirstTime: Boolean, private val passedStatusChange: Int, private val dbRef: DatabaseReference) : ValueEventListener {
    override fun onCancelled(error: DatabaseError) {}
    override fun onDataChange(snapshot: DataSnapshot) {
        if (snapshot.exists()) {
            val postSnapshot = snapshot.children.first()
            val examId = postSnapshot.key ?: return
            var currentPart = postSnapshot.child("participants").getSafeInt(); var currentPassed = postSnapshot.child("passedCount").getSafeInt()
            if (isFirstTime) currentPart++
            currentPassed += passedStatusChange
            dbRef.child(examId).child("participants").setValue(currentPart)
            dbRef.child(examId).child("passedCount").setValue(currentPassed)
        }
    }
}
