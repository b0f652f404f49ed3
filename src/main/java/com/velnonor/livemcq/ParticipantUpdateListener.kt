package com.velnonor.livemcq

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

class ParticipantUpdateListener(private val isFirstTime: Boolean, private val passedStatusChange: Int, private val dbRef: DatabaseReference, private val examId: String) : ValueEventListener {
    override fun onCancelled(error: DatabaseError) {}
    override fun onDataChange(snapshot: DataSnapshot) {
        if (snapshot.exists()) {
            var currentPart = snapshot.child("participants").getSafeInt(); var currentPassed = snapshot.child("passedCount").getSafeInt()
            if (isFirstTime) currentPart++
            currentPassed += passedStatusChange
            dbRef.child(examId).child("participants").setValue(currentPart)
            dbRef.child(examId).child("passedCount").setValue(currentPassed)
        }
    }
}
