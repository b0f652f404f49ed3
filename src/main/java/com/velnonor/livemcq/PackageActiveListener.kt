/*
 * Passes the user record's packageActive flag to onComplete, which ends the check that
 * GlobalFreeModeListener starts when free mode is off.
 */
package com.velnonor.livemcq

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class PackageActiveListener(
    private val onComplete: (Boolean) -> Unit
) : ValueEventListener {

    override fun onDataChange(userSnap: DataSnapshot) {
        val isPackageActive = userSnap.child("packageActive").getSafeBoolean()
        onComplete(isPackageActive)
    }

    /**
     * A cancelled read reports false.
     */
    override fun onCancelled(error: DatabaseError) {
        onComplete(false)
    }
}
