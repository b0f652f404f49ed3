/*
 * Finishes the edit-profile save once the lookup for the new phone number returns: the snapshot it
 * receives is checked for records held by other users. If there are none, it writes name, email
 * and phone under the user's uid, then copies them into SharedPreferences and the profile views
 * and closes the dialog. Every outcome, including a cancelled read, re-enables the save button and
 * resets its label.
 */
package com.velnonor.livemcq

import android.app.Dialog
import android.content.SharedPreferences
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

class ProfileActivityShowEditProfileDialogClosure(
    private val uid: String,
    private val btnSave: Button,
    private val activity: ProfileActivity,
    private val sharedPref: SharedPreferences,
    private val newName: String,
    private val newEmail: String,
    private val newPhone: String,
    private val dbRef: DatabaseReference,
    private val dialog: Dialog
) : ValueEventListener {

    override fun onDataChange(snapshot: DataSnapshot) {
        var isDuplicate = false
        if (snapshot.exists()) {
            // Any child keyed other than uid marks a duplicate, while a match on the user's own
            // record is allowed; an empty or missing snapshot counts as free.
            for (child in snapshot.children) {
                if (child.key != uid) {
                    isDuplicate = true
                    break
                }
            }
        }

        // যদি ডাটাবেসে ঐ নম্বর আগে থেকেই থাকে
        if (isDuplicate) {
            btnSave.isEnabled = true
            btnSave.text = "সেভ করুন"
            Toast.makeText(activity, "এই ফোন নম্বরটি ইতিমধ্যে অন্য একটি অ্যাকাউন্টে ব্যবহার করা হয়েছে", Toast.LENGTH_LONG).show()
        } else {
            // নম্বর আপডেট করার জন্য ডাটাবেসে, সফল হলে স্টোরেজেও আপডেট করাবো
            val updates = hashMapOf<String, Any>(
                "name" to newName,
                "email" to newEmail,
                "phone" to newPhone
            )

            // updateChildren writes only these three keys under uid and leaves the record's other
            // fields untouched.
            dbRef.child(uid).updateChildren(updates).addOnCompleteListener { task ->
                btnSave.isEnabled = true
                btnSave.text = "সেভ করুন"

                if (task.isSuccessful) {
                    // Local storage and views change only after the server write succeeds; apply()
                    // saves asynchronously.
                    val editor = sharedPref.edit()
                    editor.putString("userName", newName)
                    editor.putString("userEmail", newEmail)
                    editor.putString("userPhone", newPhone)
                    editor.apply()

                    // UI ইন্সট্যান্ট আপডেট করার জন্য
                    activity.findViewById<TextView>(R.id.tvUserName).text = newName
                    activity.findViewById<TextView>(R.id.tvUserEmail).text = newEmail
                    activity.findViewById<TextView>(R.id.tvUserPhone).text = newPhone
                    activity.tvProfileNameHeader.text = newName

                    Toast.makeText(activity, activity.getString(R.string.profile_updated), Toast.LENGTH_SHORT).show()
                    dialog.dismiss()
                } else {
                    // On failure the dialog stays open so the user can try again.
                    Toast.makeText(activity, "আপডেট ব্যর্থ হয়েছে: ${task.exception?.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onCancelled(error: DatabaseError) {
        btnSave.isEnabled = true
        btnSave.text = "সেভ করুন"
        Toast.makeText(activity, "ত্রুটি: ${error.message}", Toast.LENGTH_SHORT).show()
    }
}
