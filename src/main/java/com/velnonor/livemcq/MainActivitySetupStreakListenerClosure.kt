/*
 * Listens to a numeric streak value and restyles the streak widget to match it. The container is
 * shown, an icon and a text color are picked by tier, the fire animation starts, and a click opens
 * the streak dialog with the current count. The displayed number is replaced, with a short pop
 * animation, only when it differs from what the TextView already shows.
 */
package com.velnonor.livemcq

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class MainActivitySetupStreakListenerClosure(
    private val streakContainer: View,
    private val ivStreakIcon: ImageView,
    private val tvStreakCount: TextView,
    private val activity: MainActivity
) : ValueEventListener {

    override fun onDataChange(snapshot: DataSnapshot) {
        // The snapshot itself holds the count.
        val count = snapshot.getSafeInt()
        streakContainer.visibility = View.VISIBLE

        // Tiers are checked from the highest threshold down, so the first match wins. A count of
        // 150 lands in the 100 tier, and anything below 10, including 0, uses the base icon.
        when {
            count >= 1825 -> {
                ivStreakIcon.setImageResource(R.drawable.ic_fire_streak_1825)
                tvStreakCount.setTextColor(Color.parseColor("#B39DDB"))
            }
            count >= 730 -> {
                ivStreakIcon.setImageResource(R.drawable.ic_fire_streak_730)
                tvStreakCount.setTextColor(Color.parseColor("#81D4FA"))
            }
            count >= 365 -> {
                ivStreakIcon.setImageResource(R.drawable.ic_fire_streak_365)
                tvStreakCount.setTextColor(Color.parseColor("#FFD700"))
            }
            count >= 200 -> {
                ivStreakIcon.setImageResource(R.drawable.ic_fire_streak_200)
                tvStreakCount.setTextColor(Color.parseColor("#EA80FC"))
            }
            count >= 100 -> {
                ivStreakIcon.setImageResource(R.drawable.ic_fire_streak_100)
                tvStreakCount.setTextColor(Color.parseColor("#FFEB3B"))
            }
            count >= 50 -> {
                ivStreakIcon.setImageResource(R.drawable.ic_fire_streak_50)
                tvStreakCount.setTextColor(Color.parseColor("#FFC107"))
            }
            count >= 20 -> {
                ivStreakIcon.setImageResource(R.drawable.ic_fire_streak_20)
                tvStreakCount.setTextColor(Color.parseColor("#00E5FF"))
            }
            count >= 10 -> {
                ivStreakIcon.setImageResource(R.drawable.ic_fire_streak_10)
                tvStreakCount.setTextColor(Color.parseColor("#FF4081"))
            }
            else -> {
                ivStreakIcon.setImageResource(R.drawable.ic_fire_streak)
                tvStreakCount.setTextColor(Color.parseColor("#FF5722"))
            }
        }

        activity.startFireAnimation(ivStreakIcon)
        // The click listener is replaced on each update, so the dialog always receives the latest
        // count.
        streakContainer.setOnClickListener { activity.showStreakDialog(count) }

        val oldValue = tvStreakCount.text.toString()
        val newValue = count.toString()

        // Comparing against the current text avoids replaying the pop animation when the same
        // count arrives again.
        if (oldValue != newValue) {
            tvStreakCount.text = newValue
            // Scales up to 1.3 with a 10 degree tilt over 250 ms; the end action then returns the
            // container to normal size and angle over another 250 ms.
            streakContainer.animate()
                .scaleX(1.3f).scaleY(1.3f).rotation(10f).setDuration(250)
                .withEndAction {
                    streakContainer.animate().scaleX(1f).scaleY(1f).rotation(0f).setDuration(250).start()
                }.start()
        }
    }

    override fun onCancelled(error: DatabaseError) {}
}
