/*
 * Completes a password reset using a six-character one-time code. The email comes in through the
 * EMAIL_EXTRA intent extra. On tap, the code and new password are checked locally and then sent
 * with the email to the verifyOtpAndResetPassword callable function. On success, both the Firebase
 * and Google sessions are signed out before LoginActivity opens on a fresh task. On failure, the
 * button is re-enabled and the error is shown in a toast.
 */
package com.velnonor.livemcq

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.FirebaseFunctions

class VerifyOtpActivity : AppCompatActivity() {

    private lateinit var auth: FirebaseAuth
    private lateinit var functions: FirebaseFunctions
    private var emailStr: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_verify_otp)

        // Pads the root by the system bar insets, which is needed because enableEdgeToEdge lets
        // content draw behind those bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainVerifyOtp)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // A missing extra becomes an empty string, which is still sent to the function.
        emailStr = intent.getStringExtra("EMAIL_EXTRA") ?: ""
        functions = FirebaseFunctions.getInstance()
        auth = FirebaseAuth.getInstance()

        // Initialize Google Sign-In for sign out after reset
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
        val googleSignInClient = GoogleSignIn.getClient(this, gso)

        val etOtp = findViewById<TextInputEditText>(R.id.etOtpCode)
        val etNewPassword = findViewById<TextInputEditText>(R.id.etNewPassword)
        val btnVerify = findViewById<MaterialButton>(R.id.btnVerifyAndReset)
        val btnBack = findViewById<ImageView>(R.id.btnBackFromOtp)

        btnBack.setOnClickListener { finish() }

        btnVerify.setOnClickListener {
            // Both inputs are trimmed, so surrounding spaces in the password are dropped before
            // its length is checked.
            val otpCode = etOtp.text.toString().trim()
            val newPassword = etNewPassword.text.toString().trim()

            // Only the length is checked here, and the server function decides whether the code
            // itself is valid.
            if (otpCode.length != 6) {
                etOtp.error = "সঠিক ৬-সংখ্যার কোড দিন"
                etOtp.requestFocus()
                return@setOnClickListener
            }
            // The new password needs at least 6 characters after trimming.
            if (newPassword.length < 6) {
                etNewPassword.error = "পাসওয়ার্ড অন্তত ৬ অক্ষরের হতে হবে"
                etNewPassword.requestFocus()
                return@setOnClickListener
            }

            // Disabling the button blocks a second call while the first is pending, and only the
            // failure path re-enables it.
            btnVerify.isEnabled = false
            btnVerify.text = "যাচাই করা হচ্ছে..."

            val data = hashMapOf(
                "email" to emailStr,
                "otp" to otpCode,
                "newPassword" to newPassword
            )

            // The map keys are what the callable receives. Only success or failure of the task is
            // used, never its result data.
            functions.getHttpsCallable("verifyOtpAndResetPassword")
                .call(data)
                .addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        btnVerify.isEnabled = true
                        btnVerify.text = "পাসওয়ার্ড পরিবর্তন করুন"
                        // Falls back to a fixed message when the exception is absent or has no
                        // message.
                        val errorMessage = task.exception?.message ?: "অনাকাঙ্ক্ষিত ত্রুটি ঘটেছে।"
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(this, "পাসওয়ার্ড সফলভাবে পরিবর্তন হয়েছে! নতুন পাসওয়ার্ড দিয়ে লগইন করুন।", Toast.LENGTH_LONG).show()

                        // Clean full state before sending back to login
                        auth.signOut()
                        // Navigation waits until Google sign-out completes, and this listener runs
                        // whether that sign-out succeeded or failed.
                        googleSignInClient.signOut().addOnCompleteListener {
                            val intent = Intent(this, LoginActivity::class.java)
                            // NEW_TASK combined with CLEAR_TASK removes every existing activity in
                            // the task, so Back cannot return to this screen.
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            startActivity(intent)
                            finish()
                        }
                    }
                }
        }
    }
}
