/*
 * Creates an email account after checking the form and making sure no other user has the same
 * phone number. A click validates the fields in order, disables the button, then runs a one-shot
 * query on users by phone, handing the form values and this activity to
 * SignupActivityPhoneCheckClosure. saveUserToDatabaseAndGoToMain, given a uid and a provider name,
 * writes the profile, caches it in AppPrefs and replaces the task with MainActivity.
 */
package com.velnonor.livemcq

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase

class SignupActivity : AppCompatActivity() {

    /**
     * Public, so code handed this activity can use the same auth instance.
     */
    val auth: FirebaseAuth = FirebaseAuth.getInstance()
    private val users = FirebaseDatabase.getInstance().getReference("users")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_signup)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainSignup)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        val etName = findViewById<TextInputEditText>(R.id.etName)
        val etEmail = findViewById<TextInputEditText>(R.id.etEmail)
        val etPhone = findViewById<TextInputEditText>(R.id.etPhone)
        val etPassword = findViewById<TextInputEditText>(R.id.etPassword)
        val etConfirm = findViewById<TextInputEditText>(R.id.etConfirmPassword)
        val btnSignup = findViewById<MaterialButton>(R.id.btnSignup)

        findViewById<View>(R.id.tvGoToLogin).setOnClickListener {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }

        btnSignup.setOnClickListener {
            val name = etName.text.toString().trim()
            val email = etEmail.text.toString().trim()
            val phone = etPhone.text.toString().trim()
            // Trimmed like the other fields, so leading or trailing spaces are not part of the
            // password and do not count toward its length.
            val password = etPassword.text.toString().trim()
            val confirm = etConfirm.text.toString().trim()
            // Only the first failing check is reported; confirm is not in the empty check, so a
            // blank confirm with a filled password fails as a mismatch.
            val error = when {
                name.isEmpty() || email.isEmpty() || phone.isEmpty() || password.isEmpty() -> getString(R.string.please_fill_all)
                // Six characters minimum: "abcde" is rejected and "abcdef" passes.
                password.length < 6 -> getString(R.string.password_short)
                password != confirm -> "পাসওয়ার্ড দুটি মেলেনি"
                else -> null
            }
            if (error != null) {
                Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Disabled while the lookup runs so a second tap cannot start a second query.
            btnSignup.isEnabled = false
            btnSignup.text = getString(R.string.please_wait)
            // একই ফোন নম্বরে আগে অ্যাকাউন্ট আছে কিনা যাচাই, তারপর অ্যাকাউন্ট তৈরি
            users.orderByChild("phone").equalTo(phone)
                .addListenerForSingleValueEvent(SignupActivityPhoneCheckClosure(btnSignup, this, email, password, name, phone))
        }
    }

    fun saveUserToDatabaseAndGoToMain(uid: String, name: String, email: String, phone: String, provider: String) {
        // A plain map, so the node holds exactly these four keys and setValue replaces anything
        // already under users/uid.
        val user = hashMapOf("name" to name, "email" to email, "phone" to phone, "provider" to provider)
        users.child(uid).setValue(user).addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Toast.makeText(this, getString(R.string.signup_failed), Toast.LENGTH_SHORT).show()
                return@addOnCompleteListener
            }
            // The same AppPrefs name and keys that MainActivity's drawer header reads before live
            // data arrives.
            getSharedPreferences("AppPrefs", MODE_PRIVATE).edit()
                .putBoolean("isLoggedIn", true)
                .putString("userName", name).putString("userEmail", email).putString("userPhone", phone)
                .apply()
            Toast.makeText(this, getString(R.string.signup_success), Toast.LENGTH_SHORT).show()
            val intent = Intent(this, MainActivity::class.java)
            // NEW_TASK with CLEAR_TASK drops the sign-up and login screens from the back stack, so
            // back from home exits instead of returning here.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        }
    }
}
