/*
 * Asks for an email and passes it to the requestPasswordResetOtp callable cloud function. On
 * success it opens VerifyOtpActivity with that email and closes itself. On failure it restores the
 * send button and shows the error. The button stays disabled while the request is pending, so it
 * cannot start a second overlapping call. The back arrow only closes this screen, while the login
 * link opens LoginActivity first.
 */
package com.velnonor.livemcq

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.FirebaseFunctions

class ForgotPasswordActivity : AppCompatActivity() {

    private lateinit var auth: FirebaseAuth
    private lateinit var functions: FirebaseFunctions

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_forgot_password)
        // Pads the root view by the system bar insets, so that content under edge-to-edge display
        // is not drawn beneath the status or navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainForgotPassword)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        auth = FirebaseAuth.getInstance()
        functions = FirebaseFunctions.getInstance()

        val etEmail = findViewById<TextInputEditText>(R.id.etForgotEmail)
        val btnSend = findViewById<MaterialButton>(R.id.btnSendReset)
        val llSuccess = findViewById<LinearLayout>(R.id.llSuccessMessage)
        val tvSuccessEmail = findViewById<TextView>(R.id.tvSuccessEmail)
        val btnBack = findViewById<ImageView>(R.id.btnBack)
        val tvBackToLogin = findViewById<TextView>(R.id.tvBackToLogin)

        btnBack.setOnClickListener { finish() }

        tvBackToLogin.setOnClickListener {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }

        btnSend.setOnClickListener {
            // Trimmed, so that an input of only spaces fails the empty check and stray spaces
            // never reach the function.
            val email = etEmail.text.toString().trim()

            if (email.isEmpty()) {
                etEmail.error = "ইমেইল লিখুন"
                etEmail.requestFocus()
                return@setOnClickListener
            }

            // Stays disabled until the call completes. The failure branch restores both the
            // enabled state and the label.
            btnSend.isEnabled = false
            btnSend.text = "পাঠানো হচ্ছে..."

            // ক্লাউড ফাংশন কল করে OTP পাঠানো হচ্ছে
            val data = hashMapOf("email" to email)

            // The payload carries only the email under the key "email". The completion listener
            // runs on the main thread, so it can update views directly.
            functions.getHttpsCallable("requestPasswordResetOtp")
                .call(data)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        llSuccess.visibility = View.VISIBLE
                        btnSend.visibility = View.GONE
                        tvSuccessEmail.text = "$email -এ OTP পাঠানো হয়েছে!"
                        Toast.makeText(this, "ইমেইল পাঠানো হয়েছে! ইনবক্স চেক করুন।", Toast.LENGTH_LONG).show()

                        // OTP ভেরিফিকেশন স্ক্রিনে পাঠিয়ে দেওয়া হচ্ছে
                        val intent = Intent(this, VerifyOtpActivity::class.java)
                        // The email travels under the key EMAIL_EXTRA, so the receiving screen has
                        // to read that same key.
                        intent.putExtra("EMAIL_EXTRA", email)
                        startActivity(intent)
                        // Removes this screen from the back stack, so pressing back on the
                        // verification screen does not return to the request form.
                        finish()
                    } else {
                        btnSend.isEnabled = true
                        btnSend.text = "রিসেট কোড পাঠান"
                        // Falls back to a generic message when the task failed without an
                        // exception message.
                        val msg = task.exception?.message ?: "অনাকাঙ্ক্ষিত ত্রুটি ঘটেছে।"
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                    }
                }
        }
    }
}
