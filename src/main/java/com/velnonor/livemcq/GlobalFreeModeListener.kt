/*
 * Reports one Boolean through onComplete: true when the snapshot's flag is set, and otherwise the
 * users/uid record decides through PackageActiveListener.
 */
package com.velnonor.livemcq

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class GlobalFreeModeListener(
    private val onComplete: (Boolean) -> Unit,
    private val uid: String?,
    private val db: FirebaseDatabase
) : ValueEventListener {

    override fun onDataChange(freeModeSnap: DataSnapshot) {
        val isGlobalFreeMode = freeModeSnap.getSafeBoolean()
        if (isGlobalFreeMode) {
            onComplete(true)
            return
        }

        // With a null uid there is no users entry to read, so the result is false.
        uid ?: run {
            onComplete(false)
            return
        }

        db.getReference("users").child(uid).addListenerForSingleValueEvent(
            PackageActiveListener(onComplete)
        )
    }

    /**
     * A failed read counts as false.
     */
    override fun onCancelled(error: DatabaseError) {
        onComplete(false)
    }
}
