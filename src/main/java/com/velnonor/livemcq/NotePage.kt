/*
 * A note page that carries an optional Bitmap and an optional image URL.
 */
package com.velnonor.livemcq

import android.graphics.Bitmap

data class NotePage(
    val bitmap: Bitmap? = null,
    val imageUrl: String? = null
)
