/*
 * Fills the profile screen from one profile record snapshot: name, email, phone, photo, premium
 * styling and exam statistics. It is a ValueEventListener that writes straight into views of the
 * ProfileActivity it holds, reaching some through that activity's properties and others by id
 * lookup. Identity fields are read with the constructor strings handed to getSafeString as
 * defaults, and each statistic with the matching SharedPreferences integer as its default.
 */
package com.velnonor.livemcq

import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class ProfileActivityFetchProfileDataClosure(
    private val fallbackName: String,
    private val fallbackEmail: String,
    private val fallbackPhone: String,
    private val activity: ProfileActivity,
    private val sharedPref: SharedPreferences
) : ValueEventListener {

    override fun onDataChange(snap: DataSnapshot) {
        // A missing record returns before any view is touched, so the screen keeps whatever it
        // showed before.
        if (!snap.exists()) return

        val name = snap.child("name").getSafeString(fallbackName)
        val email = snap.child("email").getSafeString(fallbackEmail)
        val phone = snap.child("phone").getSafeString(fallbackPhone)
        val photoUrl = snap.child("profilePhotoUrl").getSafeString()
        val isPremium = snap.child("packageActive").getSafeBoolean()

        // ছবি লোড করার লজিক
        if (!photoUrl.isNullOrEmpty()) {
            // The photo loads only for a non-empty URL; otherwise the image view keeps its current
            // drawable. Glide ties the request to the activity, caches both source and transformed
            // images on disk, shows a tenth-resolution thumbnail first and crops to a circle.
            Glide.with(activity)
                .load(photoUrl)
                .circleCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .thumbnail(0.1f)
                .placeholder(R.drawable.ic_profile)
                .into(activity.ivProfilePhoto)
        }

        // টেক্সট আপডেট
        activity.tvProfileNameHeader.text = name
        activity.findViewById<TextView>(R.id.tvUserName).text = name
        activity.findViewById<TextView>(R.id.tvUserEmail).text = email
        activity.findViewById<TextView>(R.id.tvUserPhone).text = phone

        // প্রিমিয়াম এবং নাম স্টাইল আপডেট
        if (isPremium) {
            val goldColor = Color.parseColor("#D4AF37")
            activity.tvProfileNameHeader.setTextColor(goldColor)
            activity.tvProfileNameHeader.setTypeface(null, Typeface.BOLD)
            activity.findViewById<TextView>(R.id.tvUserName).setTextColor(goldColor)
            activity.findViewById<TextView>(R.id.tvUserName).setTypeface(null, Typeface.BOLD)
            activity.tvProfileStatusHeader.text = "PRO USER"
            activity.tvProfileStatusHeader.setTextColor(goldColor)
        } else {
            // Color and weight are set explicitly here, so a non-premium update undoes premium
            // styling left on these same views by an earlier update.
            activity.tvProfileNameHeader.setTextColor(Color.WHITE)
            activity.tvProfileNameHeader.setTypeface(null, Typeface.NORMAL)
            activity.findViewById<TextView>(R.id.tvUserName).setTextColor(ContextCompat.getColor(activity, R.color.text_heavy))
            activity.findViewById<TextView>(R.id.tvUserName).setTypeface(null, Typeface.NORMAL)
        }

        // পরিসংখ্যান আপডেট
        val stats = snap.child("stats")

        // Each counter passes the locally stored SharedPreferences value under the same key as
        // getSafeInt's default.
        val totalExams = stats.child("totalExams").getSafeInt(sharedPref.getInt("totalExams", 0))
        val passedExams = stats.child("passedExams").getSafeInt(sharedPref.getInt("passedExams", 0))
        val failedExams = stats.child("failedExams").getSafeInt(sharedPref.getInt("failedExams", 0))
        val totalQuestionsPlayed = stats.child("totalQuestionsPlayed").getSafeInt(sharedPref.getInt("totalQuestionsPlayed", 0))
        val totalCorrect = stats.child("totalCorrectAnswers").getSafeInt(sharedPref.getInt("totalCorrectAnswers", 0))
        val totalWrong = stats.child("totalWrongAnswers").getSafeInt(sharedPref.getInt("totalWrongAnswers", 0))

        // The ratio is truncated, not rounded: 7 correct of 9 played gives 77.77, shown as 77. The
        // zero check avoids dividing by zero when nothing has been played yet, giving 0.
        val successRate = if (totalQuestionsPlayed > 0) ((totalCorrect.toFloat() / totalQuestionsPlayed.toFloat()) * 100).toInt() else 0

        activity.findViewById<TextView>(R.id.tvSuccessRate).text = "$successRate%"
        // The progress bar takes the same integer percentage as the text.
        activity.findViewById<ProgressBar>(R.id.pbSuccessRate).progress = successRate
        activity.findViewById<TextView>(R.id.tvCorrectAnswers).text = totalCorrect.toString()
        activity.findViewById<TextView>(R.id.tvWrongAnswers).text = totalWrong.toString()
        activity.findViewById<TextView>(R.id.tvTotalExams).text = totalExams.toString()
        activity.findViewById<TextView>(R.id.tvPassedExams).text = passedExams.toString()
        activity.findViewById<TextView>(R.id.tvFailedExams).text = failedExams.toString()
        activity.findViewById<TextView>(R.id.tvTotalQuestionsCount).text = totalQuestionsPlayed.toString()
    }

    override fun onCancelled(error: DatabaseError) {}
}
