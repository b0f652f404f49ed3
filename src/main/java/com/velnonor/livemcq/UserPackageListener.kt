/*
 * Reports a user snapshot's packageActive flag to onComplete, as the second step of the package
 * check.
 */
package com.velnonor.livemcq

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class UserPackageListener(
    private val onComplete: (Boolean) -> Unit
) : ValueEventListener {
    override fun onDataChange(userSnap: DataSnapshot) {
        onComplete(userSnap.child("packageActive").getSafeBoolean())
    }
    /**
     * A failed read counts as no active package.
     */
    override fun onCancelled(error: DatabaseError) {
        onComplete(false)
    }
}
