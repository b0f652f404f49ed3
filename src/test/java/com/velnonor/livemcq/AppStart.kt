/*
 * Starts the app the way a launcher does and builds each activity it starts in turn, passing each
 * one its own intent. It then prints the texts of the last screen and expects that screen to be
 * LoginActivity.
 */
package com.velnonor.livemcq

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The README's start: the manifest's launcher activity, run until it settles, then what the user sees. */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        TestSupport.reset()
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var activity: Activity? = null
        // Each pass builds the screen named by the previous screen's started intent, so its extras
        // carry over. The loop ends when a screen starts nothing.
        while (intent != null) {
            activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
            // Five seconds of main-looper time lets delayed work posted by the screen run, so a
            // start scheduled after a delay is seen before nextStartedActivity is read.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5))
            intent = shadowOf(activity).nextStartedActivity
        }
        println("Reached: ${activity!!.javaClass.simpleName}")
        TestSupport.texts(activity).filter { it.isNotBlank() }.forEach { println("  $it") }
        assertEquals(LoginActivity::class.java, activity.javaClass)
    }
}
