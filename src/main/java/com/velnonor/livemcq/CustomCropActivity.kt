/*
 * Lets the user frame an image given as the "IMAGE_URI" extra and returns the framed area as a
 * JPEG. After layout the image is fitted to the crop width. On confirm, the image view is drawn
 * into a bitmap the size of the crop rect, saved to the cache directory, and returned as a file
 * URI in "CROPPED_URI" with RESULT_OK.
 */
package com.velnonor.livemcq

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import java.io.File
import java.io.FileOutputStream

class CustomCropActivity : AppCompatActivity() {

    private lateinit var ivCropImage: ZoomableImageView
    private lateinit var cropOverlayView: CropOverlayView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_custom_crop)

        // Light status bar icons off, so status bar text shows white
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController?.isAppearanceLightStatusBars = false

        ivCropImage = findViewById(R.id.ivCropImage)
        cropOverlayView = findViewById(R.id.cropOverlayView)

        findViewById<android.view.View>(R.id.btnBackCrop).setOnClickListener { finish() }

        val uriString = intent.getStringExtra("IMAGE_URI")
        if (uriString != null) {
            val uri = Uri.parse(uriString)
            ivCropImage.setImageURI(uri)
            
            // Wait for layouts to calculate sizes
            ivCropImage.post {
                // Posted so it runs after layout, when the overlay's crop rect has its real size.
                val cropRect = cropOverlayView.getCropRect()
                ivCropImage.resetToFit(cropRect.width().toInt())
            }
        } else {
            Toast.makeText(this, "\u099b\u09ac\u09bf \u09b2\u09cb\u09a1 \u0995\u09b0\u09be \u09af\u09be\u09df\u09a8\u09bf", Toast.LENGTH_SHORT).show()
            // No result is set, so the caller receives a cancel.
            finish()
        }

        findViewById<Button>(R.id.btnCropAndUpload).setOnClickListener {
            cropAndReturn()
        }
    }

    private fun cropAndReturn() {
        try {
            val cropRect = cropOverlayView.getCropRect()
            
            // Draw the image view into a canvas and keep only the part under the crop rect
            
            val cropWidth = cropRect.width().toInt()
            val cropHeight = cropRect.height().toInt()
            
            // A rect with no area would make createBitmap throw; returning keeps the screen open
            // and sends no result.
            if (cropWidth <= 0 || cropHeight <= 0) return

            val croppedBitmap = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888)
            // The following translate puts view point (left, top) at the bitmap origin; e.g. a
            // rect at left 50, 600 wide keeps view pixels x 50 to 650.
            val canvas = Canvas(croppedBitmap)
            
            // Translate canvas so that the top-left of cropRect is at (0,0) of the bitmap
            canvas.translate(-cropRect.left, -cropRect.top)
            
            // Draw ONLY the image view onto the canvas
            ivCropImage.draw(canvas)

            // Save to cache
            val file = File(cacheDir, "cropped_profile_${System.currentTimeMillis()}.jpg")
            // The timestamp gives each crop its own file, and use closes the stream even if
            // compress throws.
            FileOutputStream(file).use { out ->
                croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
                out.flush()
            }

            val resultUri = Uri.fromFile(file)
            val resultIntent = Intent()
            resultIntent.putExtra("CROPPED_URI", resultUri.toString())
            setResult(Activity.RESULT_OK, resultIntent)
            finish()

        } catch (e: Exception) {
            // Any drawing or saving failure ends here, and the screen stays open for another try.
            e.printStackTrace()
            Toast.makeText(this, "\u0995\u09cd\u09b0\u09aa \u0995\u09b0\u09a4\u09c7 \u09b8\u09ae\u09b8\u09cd\u09af\u09be \u09b9\u09df\u09c7\u099b\u09c7", Toast.LENGTH_SHORT).show()
        }
    }
}
