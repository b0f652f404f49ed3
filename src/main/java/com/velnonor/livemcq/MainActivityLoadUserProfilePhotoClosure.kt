/*
 * Glide target that receives the user's photo as a bitmap and installs it as the icon of the
 * profile item in the activity's bottom navigation bar.
 */
package com.velnonor.livemcq

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.bottomnavigation.BottomNavigationView

class MainActivityLoadUserProfilePhotoClosure(private val activity: MainActivity) : CustomTarget<Bitmap>() {
    override fun onResourceReady(
        resource: Bitmap,
        transition: Transition<in Bitmap>?
    ) {
        // Any exception from the view lookup, the menu lookup or setIcon, such as a null profile
        // item, is caught and ignored, so the current icon stays.
        try {

            val bottomNav =
                activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)
            val profileItem =
                bottomNav.menu.findItem(R.id.nav_profile)
            val drawable =
                BitmapDrawable(activity.resources, resource)
            drawable.setTintList(null)
            profileItem.setIcon(drawable)

        } catch (_: Exception) {}
    }

    /**
     * The target keeps no reference to the bitmap, so clearing needs no work.
     */
    override fun onLoadCleared(placeholder: Drawable?) {
        // No cleanup needed
    }
}
