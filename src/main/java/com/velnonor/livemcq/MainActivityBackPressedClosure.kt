/*
 * Back-button callback for MainActivity: an open start drawer is closed first; otherwise the first
 * press sets the activity's doubleBackToExitPressedOnce flag and shows a toast, and a second press
 * while that flag is set finishes the activity.
 */
package com.velnonor.livemcq

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

class MainActivityBackPressedClosure(
    private val drawerLayout: DrawerLayout,
    private val activity: MainActivity
) : OnBackPressedCallback(true) {

    override fun handleOnBackPressed() {

        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
            return
        }

        if (activity.doubleBackToExitPressedOnce) {
            activity.finish()
            return
        }

        activity.doubleBackToExitPressedOnce = true

        Toast.makeText(
            activity,
            "পুনরায় ব্যাক প্রেস করলে অ্যাপটি বন্ধ হয়ে যাবে",
            Toast.LENGTH_SHORT
        ).show()

        // The reset runs on the main looper two seconds later, so the exit window closes on its
        // own if no second press comes.
        Handler(Looper.getMainLooper()).postDelayed({
            activity.doubleBackToExitPressedOnce = false
        }, 2000)
    }
}
