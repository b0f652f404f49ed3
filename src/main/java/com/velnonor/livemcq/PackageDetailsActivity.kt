/*
 * Shows the purchase screen for one package, built from string extras in the launching intent:
 * duration, price beside a struck-through original price, a feature list and an offer line. The
 * offer line and a WhatsApp number come from a realtime listener on settings/payment_methods. That
 * listener is registered in onCreate and detached in onDestroy. Feature rows are built in code by
 * populateFeatures and addFeatureView. The buy button passes only the name and price on to
 * PaymentActivity.
 */
package com.velnonor.livemcq

import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.button.MaterialButton
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class PackageDetailsActivity : AppCompatActivity() {

    /**
     * Kept mutable because each onDataChange can overwrite it with the stored whatsapp value, and
     * contactForPackage reads whatever value is current when it runs.
     */
    private var WHATSAPP_NUMBER = "8801700000000" // Fallback
    private val paymentMethodsRef = FirebaseDatabase.getInstance().getReference("settings/payment_methods")
    /**
     * Held so that onDestroy can detach exactly the listener that was added.
     */
    private var valueEventListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_package_details)

        // enableEdgeToEdge lets content draw under the system bars, so the root is padded by their
        // insets to keep views clear of them.
        findViewById<android.view.View>(R.id.main)?.let { v ->
            ViewCompat.setOnApplyWindowInsetsListener(v) { view, insets ->
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
                insets
            }
        }

        findViewById<android.view.View>(R.id.btnBackDetail).setOnClickListener { finish() }

        // Missing extras fall back to a default name or to empty strings, so a bare intent still
        // renders; an empty price shows only the suffix text.
        val pkgName = intent.getStringExtra("pkgName") ?: "প্যাকেজ"
        val pkgDuration = intent.getStringExtra("pkgDuration") ?: ""
        val pkgPrice = intent.getStringExtra("pkgPrice") ?: ""
        val pkgOriginal = intent.getStringExtra("pkgOriginalPrice") ?: ""
        val pkgBuyMsg = intent.getStringExtra("pkgBuyMsg") ?: ""

        findViewById<TextView>(R.id.tvDetailDuration).text = pkgDuration
        findViewById<TextView>(R.id.tvDetailPrice).text = "$pkgPrice টাকা"
        findViewById<TextView>(R.id.tvDetailOriginalPrice).apply {
            text = "$pkgOriginal টাকা"
            paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        }

        // Left nullable here because populateFeatures and the offer branches treat null and blank
        // the same way, as a cue to use a default.
        val pkgFeatures = intent.getStringExtra("pkgFeatures")
        val pkgDiscountText = intent.getStringExtra("pkgDiscountText")
        populateFeatures(pkgFeatures)

        val tvOfferText = findViewById<TextView>(R.id.tvDetailOffer)

        // Fetch WhatsApp number AND global Package Offer Text
        valueEventListener = paymentMethodsRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.exists()) {
                    WHATSAPP_NUMBER = snapshot.child("whatsapp").getSafeString(WHATSAPP_NUMBER)
                    
                    // Priority 1: Per-package offer text
                    if (!pkgDiscountText.isNullOrBlank()) {
                        tvOfferText.text = pkgDiscountText
                    } else {
                        // Priority 2: Global offer text
                        val globalOffer = snapshot.child("package_offer_text").getSafeString()
                        if (globalOffer.isNotEmpty()) {
                            tvOfferText.text = globalOffer
                        } else {
                            tvOfferText.text = "বর্তমান ইউজাররা পাবেন ৬০% পর্যন্ত ছাড়"
                        }
                    }
                } else {
                    if (!pkgDiscountText.isNullOrBlank()) {
                        tvOfferText.text = pkgDiscountText
                    } else {
                        tvOfferText.text = "বর্তমান ইউজাররা পাবেন ৬০% পর্যন্ত ছাড়"
                    }
                }
            }
            // Errors are ignored, so the offer view keeps whatever text it already had.
            override fun onCancelled(error: DatabaseError) {}
        })

        // Duration, original price and the buy message are not forwarded; PaymentActivity receives
        // only pkgName and pkgPrice.
        findViewById<MaterialButton>(R.id.btnFinalBuy).setOnClickListener {
            val intent = Intent(this, PaymentActivity::class.java)
            intent.putExtra("pkgName", pkgName)
            intent.putExtra("pkgPrice", pkgPrice)
            startActivity(intent)
        }
    }

    private fun populateFeatures(features: String?) {
        val container = findViewById<android.widget.LinearLayout>(R.id.featureListContainer) ?: return
        // Clearing first means a repeated call replaces the rows instead of appending duplicates.
        container.removeAllViews()

        val defaultFeatures = listOf(
            "ব্যাখ্যাসহ ৫ লক্ষ+ প্রশ্ন",
            "১৫০ প্রশ্ন ও ব্যাখ্যা সম্বলিত সাপ্তাহিক “মেধা কারেন্ট অ্যাফেয়ার্স”",
            "প্রতিদিন ৩টি লাইভ এক্সাম ও ব্যাখ্যাসহ সমাধান",
            "১৫০০+ টপিকে ভাগ করা প্রশ্নব্যাংক",
            "ব্যাখ্যাসহ বিগত গুরুত্বপূর্ণ প্রশ্নের সমাধান",
            "প্রিমিয়াম সার্চ ফিচার",
            "২ক্লিকে সকল প্রশ্ন",
            "ভুলগুলোর উপর পরীক্ষা"
        )

        val listToDisplay = if (features.isNullOrBlank()) {
            defaultFeatures
        } else {
            // Features arrive as one newline-separated string; each line is trimmed and blank
            // lines are dropped. Example: "A\n\n  B " yields ["A", "B"].
            features.split("\n").filter { it.trim().isNotEmpty() }.map { it.trim() }
        }

        // If filtering leaves nothing, a single generic row is added so the container never stays
        // empty.
        if (listToDisplay.isEmpty()) {
             addFeatureView(container, "সকল প্রিমিয়াম ফিচার উপভোগ করুন")
        } else {
            listToDisplay.forEach { feature ->
                addFeatureView(container, feature)
            }
        }
    }

    private fun addFeatureView(container: android.widget.LinearLayout, text: String) {
        val row = android.widget.LinearLayout(this).apply {
            // dp sizes are converted to pixels by multiplying by the display density; at density
            // 3.0, the 12dp bottom margin between rows becomes 36px.
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = (12 * resources.displayMetrics.density).toInt() }
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
        }

        val icon = android.widget.ImageView(this).apply {
            // The check icon is a 24dp square with a 12dp gap before the text.
            layoutParams = android.widget.LinearLayout.LayoutParams(
                (24 * resources.displayMetrics.density).toInt(), (24 * resources.displayMetrics.density).toInt()
            ).apply { marginEnd = (12 * resources.displayMetrics.density).toInt() }
            setImageResource(R.drawable.ic_feature_check)
        }

        val tv = TextView(this).apply {
            layoutParams = android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT)
            this.text = text
            // The two-argument getColor resolves the color against the activity theme and requires
            // API 23 or later.
            setTextColor(resources.getColor(R.color.textColorPrimary, theme))
            textSize = 14f
            setTypeface(null, android.graphics.Typeface.BOLD)
        }

        row.addView(icon)
        row.addView(tv)
        container.addView(row)
    }

    /**
     * Builds an api.whatsapp.com send link from the current number and the URL-encoded message. If
     * building or launching it throws, it tries once more with only the phone number and no text.
     */
    private fun contactForPackage(buyMsg: String) {
        try {
            val whatsappMsg = "আমি আপনার অ্যাপ থেকে $buyMsg কিনতে চাই।"
            val uri = "https://api.whatsapp.com/send?phone=$WHATSAPP_NUMBER&text=${Uri.encode(whatsappMsg)}"
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        } catch (e: Exception) {
            val uri = "https://api.whatsapp.com/send?phone=$WHATSAPP_NUMBER"
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaching here stops onDataChange from updating views after the activity is destroyed.
        valueEventListener?.let { paymentMethodsRef.removeEventListener(it) }
    }
}
