/*
 * Keeps a daily study streak in the signed-in user's database node. Three nested single reads
 * fetch lastStudyTimestamp, currentStreak and longestStreak in turn. A single updateChildren call
 * then writes the new values. A second call on the same calendar day writes nothing. A call on the
 * next day adds one, and any longer gap or a first call sets the streak to 1. Day boundaries
 * follow the device's default time zone, and a cancelled read at any step ends the chain without
 * writing.
 */
package com.velnonor.livemcq

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object StreakManager {

    fun updateStreak() {
        // With no signed-in user the method returns before any read.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        val userRef = FirebaseDatabase.getInstance().getReference("users").child(uid)

        userRef.child("lastStudyTimestamp").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val lastStudyTimestamp = snapshot.getSafeLong()
                val currentTimestamp = System.currentTimeMillis()

                // This early return makes repeated calls within one day count once.
                if (isSameDay(lastStudyTimestamp, currentTimestamp)) {
                    // Already updated today
                    return
                }

                userRef.child("currentStreak").addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(streakSnapshot: DataSnapshot) {
                        var currentStreak = streakSnapshot.getSafeInt()
                        
                        // Example: last study at 23:50 on day D and now 00:10 on day D+1 gives a
                        // consecutive day, so 4 becomes 5. A zero timestamp is never consecutive
                        // and yields 1.
                        if (isConsecutiveDay(lastStudyTimestamp, currentTimestamp)) {
                            currentStreak++
                        } else {
                            currentStreak = 1 // Reset streak if not consecutive
                        }

                        // The map is filled across nested callbacks so a single write carries the
                        // streak, the timestamp and, if beaten, the longest streak.
                        val updates = HashMap<String, Any>()
                        updates["currentStreak"] = currentStreak
                        updates["lastStudyTimestamp"] = currentTimestamp

                        // Check and update longest streak
                        userRef.child("longestStreak").addListenerForSingleValueEvent(object : ValueEventListener {
                            override fun onDataChange(longestSnapshot: DataSnapshot) {
                                val longestStreak = longestSnapshot.getSafeInt()
                                // Only a strictly larger streak replaces the record: 5 over 4 is
                                // written, 4 against 4 is not.
                                if (currentStreak > longestStreak) {
                                    updates["longestStreak"] = currentStreak
                                }
                                userRef.updateChildren(updates)
                            }
                            override fun onCancelled(error: DatabaseError) {}
                        })
                    }
                    override fun onCancelled(error: DatabaseError) {}
                })
            }
            override fun onCancelled(error: DatabaseError) {}
        })
    }

    internal fun isSameDay(timestamp1: Long, timestamp2: Long): Boolean {
        // A zero timestamp counts as never studied, so it never matches today.
        if (timestamp1 == 0L) return false
        // Both times are formatted as year-month-day strings in the default time zone, and equal
        // strings mean the same local day.
        val format = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
        return format.format(Date(timestamp1)) == format.format(Date(timestamp2))
    }

    internal fun isConsecutiveDay(lastTimestamp: Long, currentTimestamp: Long): Boolean {
        if (lastTimestamp == 0L) return false
        var cal = Calendar.getInstance()
        cal.timeInMillis = lastTimestamp
        // Adding one to DAY_OF_YEAR rolls over month and year ends, so the last day of a year is
        // followed by the first day of the next.
        cal.add(Calendar.DAY_OF_YEAR, 1)
        
        val format = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
        return format.format(cal.time) == format.format(Date(currentTimestamp))
    }
}
