/*
 * Decides whether signup goes ahead once the database read for the entered phone number returns.
 * If the snapshot exists, no account is made and the button is restored. Otherwise it creates a
 * Firebase Auth account from the email and password, then hands the new uid and the user details
 * to the activity's save method. Auth failure and a cancelled read both restore the button and
 * show the error message.
 */
package com.velnonor.livemcq

import android.widget.Toast
import com.google.android.material.button.MaterialButton
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class SignupActivityPhoneCheckClosure(
    val btnSignup: MaterialButton,
    val activity: SignupActivity,
    val email: String,
    val password: String,
    val name: String,
    val phone: String
) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        // A matching snapshot stops the flow before any account is made, so the button is
        // re-enabled and relabelled to let the user edit and retry.
        if (snapshot.exists()) {
            btnSignup.isEnabled = true
            btnSignup.text = "Registration"
            Toast.makeText(
                activity,
                "এই ফোন নম্বরটি দিয়ে ইতিমধ্যে একটি অ্যাকাউন্ট তৈরি করা হয়েছে",
                Toast.LENGTH_LONG
            ).show()
        } else {
            // The completion listener is registered with the activity, so Tasks removes it when
            // that activity stops.
            activity.auth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(activity) { task ->
                    if (task.isSuccessful) {
                        // If no current user is present after success, the callback returns
                        // without saving or touching the button.
                        val userId = activity.auth.currentUser?.uid ?: return@addOnCompleteListener
                        activity.saveUserToDatabaseAndGoToMain(userId, name, email, phone, "email")
                    } else {
                        btnSignup.isEnabled = true
                        btnSignup.text = "Registration"
                        Toast.makeText(
                            activity,
                            "ব্যর্থ হয়েছে: ${task.exception?.message}",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
        }
    }

    /**
     * A cancelled read leaves the user in the same state as a duplicate: the button is usable
     * again and the database error text is shown.
     */
    override fun onCancelled(error: DatabaseError) {
        btnSignup.isEnabled = true
        btnSignup.text = "Registration"
        Toast.makeText(activity, "ত্রুটি: ${error.message}", Toast.LENGTH_SHORT).show()
    }
}
