package com.velnonor.livemcq

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.storage.FirebaseStorage
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Shared steps of the tests: a fresh set of stand-ins, users and admin writes, the main looper. */
object TestSupport {

    /** Empty database, no accounts, no codes, no uploads, empty AppPrefs. */
    fun reset() {
        // Clearing each class's static instance field makes the next getInstance build a fresh,
        // empty object; a renamed field fails here.
        for (c in listOf(FirebaseDatabase::class.java, FirebaseAuth::class.java, FirebaseFunctions::class.java, FirebaseStorage::class.java)) {
            c.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        // commit, not apply, so the preferences are empty before the test's first screen reads
        // them.
        RuntimeEnvironment.getApplication().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().clear().commit()
    }

    /** Runs the callbacks the stand-ins posted, and what they post in turn. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A signed-in account with its users/{uid} node, as sign-up leaves it. */
    fun signUp(email: String, password: String = "secret1", name: String = "Rahim", phone: String = "01711111111"): String {
        // The created account is signed in only after its posted completion runs, so currentUser
        // would be null before idle.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password)
        idle()
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        put("users/$uid", mapOf("name" to name, "email" to email, "phone" to phone, "provider" to "email"))
        return uid
    }

    /** A write through the database API, as the admin panel makes it. */
    fun put(path: String, value: Any?) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value)
        idle()
    }

    fun read(path: String): Any? {
        var value: Any? = null
        // The value is set only if the success callback runs during idle; a missing path reads as
        // null.
        FirebaseDatabase.getInstance().getReference(path).get().addOnSuccessListener { value = it.value }
        idle()
        return value
    }

    /** Pulls the screen's list down to refresh it, as a user does. */
    fun refresh(activity: Activity) {
        val layout = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idle()
    }

    /** Leaves the screens (their onDestroy runs); returns how many value listeners the database still holds at [path]. */
    fun leave(path: String, vararg activities: Activity): Int {
        // Only onDestroy runs here; no other lifecycle steps are driven.
        activities.forEach { InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(it) }
        idle()
        val registrations = FirebaseDatabase::class.java.getDeclaredField("registrations").apply { isAccessible = true }.get(FirebaseDatabase.getInstance()) as List<*>
        val queryPath = Query::class.java.getDeclaredField("path").apply { isAccessible = true }
        // Counts listeners whose query path equals path exactly; those on parent or child paths
        // are not counted.
        return registrations.count { r -> queryPath.get(r!!.javaClass.getDeclaredField("query").apply { isAccessible = true }.get(r)) == path }
    }

    /** Every text shown on the screen, in view order. */
    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    fun texts(view: View): List<String> = when {
        // Views that are INVISIBLE or GONE add nothing, nor do their children.
        view.visibility != View.VISIBLE -> emptyList()
        // EditTexts and Buttons are TextViews, so their texts are included.
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
