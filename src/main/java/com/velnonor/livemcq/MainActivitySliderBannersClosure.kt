/*
 * Rebuilds the shared banner list from the banners node on each change. It then shows or hides the
 * slider and restarts the slider's auto-advance timer.
 */
package com.velnonor.livemcq

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class MainActivitySliderBannersClosure(
    private val sliderBanners: MutableList<Banner>,
    private val viewPagerSlider: ViewPager2,
    private val sliderAdapter: SliderAdapter,
    private val activity: MainActivity,
    private val sliderRunnable: MainActivityOnCreateSliderRunnableClosure
) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        // The list object is shared with the adapter and the runnable, so it is cleared and
        // refilled in place rather than replaced.
        sliderBanners.clear()
        for (data in snapshot.children) {
            // A plain string child becomes a Banner built from that string alone. An object child
            // supplies imageUrl, examId and nodeName, and nodeName falls back to "exams" when
            // absent.
            val banner = if (data.value is String) {
                Banner(data.getSafeString())
            } else {
                Banner(
                    imageUrl = data.child("imageUrl").getSafeString(),
                    examId = data.child("examId").getSafeString(),
                    nodeName = data.child("nodeName").getSafeString("exams")
                )
            }
            sliderBanners.add(banner)
        }
        if (sliderBanners.isEmpty()) {
            viewPagerSlider.visibility = View.GONE
        } else {
            viewPagerSlider.visibility = View.VISIBLE
            sliderAdapter.notifyDataSetChanged()
            // Removing the pending runnable first keeps repeated updates from stacking several
            // advances; the next page turn comes 4000 ms later.
            activity.sliderHandler.removeCallbacks(sliderRunnable)
            activity.sliderHandler.postDelayed(sliderRunnable, 4000)
        }
    }
    override fun onCancelled(error: DatabaseError) {}
}
