package com.velnonor.livemcq

import androidx.viewpager2.widget.ViewPager2

class MainActivityOnCreateSliderRunnableClosure(
    private val sliderBanners: List<Banner>,
    private val viewPagerSlider: ViewPager2
) : Runnable {
    override fun run() {
        if (sliderBanners.isNotEmpty()) {
            // Wraps from the last banner back to the first. With 4 banners, item 3 moves to 0.
            val nextItem: Int = if (viewPagerSlider.currentItem == sliderBanners.size - 1) {
                0
            } else {
                viewPagerSlider.currentItem + 1
            }
            viewPagerSlider.setCurrentItem(nextItem, true)
        }
    }
}
