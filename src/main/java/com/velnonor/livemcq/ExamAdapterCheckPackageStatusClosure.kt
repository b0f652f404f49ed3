/*
 * Decides whether the current user may access content and reports the answer through onComplete.
 * It reads a free-mode flag first. When that flag is off and a uid is present, it chains a read of
 * the user's record through UserPackageListener, which supplies the final answer.
 */
package com.velnonor.livemcq

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class ExamAdapterCheckPackageStatusClosure(
    private val onComplete: (Boolean) -> Unit,
    private val uid: String?,
    private val db: FirebaseDatabase
) : ValueEventListener {
    override fun onDataChange(freeModeSnap: DataSnapshot) {
        // Global free mode grants access without checking the user's package
        val isFreeMode = freeModeSnap.getSafeBoolean()
        if (isFreeMode) {
            onComplete(true)
        } else if (uid != null) {
            db.getReference("users").child(uid)
                .addListenerForSingleValueEvent(UserPackageListener(onComplete))
        } else {
            // Without free mode and without a user id, access is denied.
            onComplete(false)
        }
    }
    /**
     * A cancelled flag read denies access instead of granting it.
     */
    override fun onCancelled(error: DatabaseError) {
        onComplete(false)
    }
}
