/*
 * Shows a static developer profile screen. Fixed strings fill the name, role and bio text views,
 * and a chip is built for each listed skill. Four contact buttons each launch an external intent:
 * email, dialer, a web profile, or a WhatsApp chat link. All data is local constants inside
 * onCreate, so the click lambdas capture them directly and nothing is loaded or saved. The back
 * button simply finishes the activity.
 */
package com.velnonor.livemcq

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toUri
import androidx.core.view.WindowCompat

import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

import java.net.URLEncoder

class DeveloperActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_developer)

        // Makes the status bar icons light-colored over the edge-to-edge layout; the safe call
        // skips this if no controller is returned.
        WindowCompat.getInsetsController(window, window.decorView)?.isAppearanceLightStatusBars = false

        findViewById<View>(R.id.btnBack).setOnClickListener {
            finish()
        }

        // Developer Information Details
        val devName = "Alex Morgan"
        val devRole = "Android App Developer & Founder"
        val devBio = "Dedicated Android Developer and the visionary behind VelnoNor. I am passionate about creating high-impact educational platforms that make exam preparation effortless, organized, and accessible for every student."
        val devEmail = "dev.contact@mail.example"
        val devPhone = "+15550100000"
        val devFacebookUrl = "https://www.facebook.com/profile.php?id=0"
        val devWhatsappNumber = "15550100000"
        // The order of this list sets the order of the chips, and each entry is also the lookup
        // key into skillIcons below, so spellings must match exactly.
        val skills = listOf("Java", "Kotlin", "Firebase", "XML", "Material Design", "Android")

        // Set core texts
        findViewById<TextView>(R.id.tvDevName).text = devName
        findViewById<TextView>(R.id.tvDevRole).text = devRole
        findViewById<TextView>(R.id.tvDevBio).text = devBio

        // Skill chips, each with its drawable icon
        val chipGroup = findViewById<ChipGroup>(R.id.chipGroupSkills)
        val skillIcons = mapOf(
            "Java" to R.drawable.ic_java_skill,
            "Kotlin" to R.drawable.ic_kotlin_skill,
            "Firebase" to R.drawable.ic_firebase_skill,
            "XML" to R.drawable.ic_xml_skill,
            "Material Design" to R.drawable.ic_material_skill,
            "Android" to R.drawable.ic_android_skill
        )

        // Chips are created in code rather than inflated, so every style attribute below is set
        // explicitly. They are display-only because clicking and checking are turned off.
        for (skill in skills) {
            val chip = Chip(this)
            chip.text = skill
            chip.isClickable = false
            chip.isCheckable = false
            chip.setChipBackgroundColorResource(R.color.profile_stat_correct_bg)
            chip.setTextColor(resources.getColor(R.color.primaryColor, theme))
            chip.chipStrokeWidth = 0f
            
            // Show the skill's icon if one is mapped
            skillIcons[skill]?.let {
                chip.setChipIconResource(it)
                chip.isChipIconVisible = true
            }
            
            chipGroup.addView(chip)
        }

        // Set click listeners for Contact Options
        findViewById<View>(R.id.btnDevEmail).setOnClickListener {
            // ACTION_SENDTO with a mailto: URI targets only email apps, and the subject extra
            // pre-fills the message subject.
            val intent = Intent(Intent.ACTION_SENDTO).apply {
                data = "mailto:$devEmail".toUri()
                putExtra(Intent.EXTRA_SUBJECT, "VelnoNor App - যোগাযোগ")
            }
            // If no app can handle the intent, startActivity throws and the catch makes the tap do
            // nothing.
            try { startActivity(intent) } catch (e: Exception) {}
        }

        findViewById<View>(R.id.btnDevPhone).setOnClickListener {
            // ACTION_DIAL opens the dialer with the number filled in but does not place the call,
            // so no call permission is needed.
            val intent = Intent(Intent.ACTION_DIAL).apply {
                data = "tel:$devPhone".toUri()
            }
            try { startActivity(intent) } catch (e: Exception) {}
        }

        findViewById<View>(R.id.btnDevFacebook).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, devFacebookUrl.toUri())
            try { startActivity(intent) } catch (e: Exception) {}
        }

        findViewById<View>(R.id.btnDevWhatsapp).setOnClickListener {
            val message = "Hello Developer! I am reaching out from the VelnoNor App."
            // URLEncoder uses form encoding, so spaces become '+' and punctuation is
            // percent-escaped. For example, "Hello Developer!" becomes "Hello+Developer%21", which
            // keeps the text valid inside the query string.
            val encodedMessage = URLEncoder.encode(message, "UTF-8")
            // The number goes into the path as is, so it must stay digits only, with no '+' or
            // spaces, as devWhatsappNumber is. devPhone keeps its '+' for the tel: URI.
            val whatsappUrl = "https://wa.me/$devWhatsappNumber?text=$encodedMessage"
            val intent = Intent(Intent.ACTION_VIEW, whatsappUrl.toUri())
            try { startActivity(intent) } catch (e: Exception) {}
        }
    }
}
