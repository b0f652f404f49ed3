/*
 * Copies the user's name and email into the navigation drawer header. It also caches them,
 * together with the stats counters, in SharedPreferences.
 */
package com.velnonor.livemcq

import android.content.SharedPreferences
import android.view.View
import android.widget.TextView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class MainActivityUpdateNavHeaderClosure(
    private val header: View,
    private val sp: SharedPreferences
) : ValueEventListener {
    override fun onDataChange(snap: DataSnapshot) {
        // A missing user node leaves both the header and the cached values untouched.
        if (!snap.exists()) return
        val name = snap.child("name").getSafeString()
        val email = snap.child("email").getSafeString()
        // Empty values are skipped, so a blank field never overwrites an earlier name or email on
        // screen or in preferences.
        if (name.isNotEmpty()) {
            header.findViewById<TextView>(R.id.nav_user_name).text = name
            sp.edit().putString("userName", name).apply()
        }
        if (email.isNotEmpty()) {
            header.findViewById<TextView>(R.id.nav_user_email).text = email
            sp.edit().putString("userEmail", email).apply()
        }
        // Update stats in sp
        snap.child("stats").let { s ->
            sp.edit()
                .putInt("totalExams", s.child("totalExams").getSafeInt())
                .putInt("passedExams", s.child("passedExams").getSafeInt())
                .putInt("failedExams", s.child("failedExams").getSafeInt())
                .putInt("totalQuestionsPlayed", s.child("totalQuestionsPlayed").getSafeInt())
                .putInt("totalCorrectAnswers", s.child("totalCorrectAnswers").getSafeInt())
                .putInt("totalWrongAnswers", s.child("totalWrongAnswers").getSafeInt())
                .apply()
        }
    }
    override fun onCancelled(error: DatabaseError) {}
}
