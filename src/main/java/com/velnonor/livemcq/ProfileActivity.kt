/*
 * Shows the signed-in user's profile. Name, email and phone are filled first from the "AppPrefs"
 * preferences, then a one-shot read of users/<uid> in the Realtime Database is handed to a
 * separate listener object. A photo change runs as a chain: the image picker returns a Uri,
 * CustomCropActivity is started with it, the cropped Uri it returns is uploaded to Storage, and
 * the download URL is written to the user's record and shown with Glide. Editing opens a dialog
 * that checks name and phone locally, then queries for records with the same phone before a
 * listener object handles the result. Logout signs out of Firebase and Google and clears the
 * preferences.
 */
package com.velnonor.livemcq

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.material.imageview.ShapeableImageView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage

class ProfileActivity : AppCompatActivity() {
    private lateinit var googleSignInClient: GoogleSignInClient
    /**
     * These three views are public, unlike the private fields around them, so code outside this
     * class can reach them.
     */
    lateinit var ivProfilePhoto: ShapeableImageView
    lateinit var tvProfileNameHeader: TextView
    lateinit var tvProfileStatusHeader: TextView
    private lateinit var tvTotalQuestionsCount: TextView
    /**
     * Its spinner is stopped by a fixed timer in refreshData, not by the database read finishing.
     */
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    // 🔥 Photo Picker Launcher
    private val pickMedia =
        registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            if (uri != null) {
                // ইমেজ সিলেক্ট হলে CustomCropActivity-তে পাঠানো
                val intent = Intent(this, CustomCropActivity::class.java)
                // The Uri travels as a string extra under "IMAGE_URI", so the crop screen must
                // read that exact key.
                intent.putExtra("IMAGE_URI", uri.toString())
                customCropLauncher.launch(intent)
            }
        }

    // 🔥 Custom Crop করা ইমেজ ফিরিয়ে আনার লঞ্চার
    private val customCropLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            // Only a RESULT_OK result that carries a non-null "CROPPED_URI" extra leads to an
            // upload. A cancelled crop or a missing extra does nothing.
            val croppedUriString = result.data?.getStringExtra("CROPPED_URI")
            if (croppedUriString != null) {
                val croppedUri = Uri.parse(croppedUriString)
                uploadImageToFirebase(croppedUri) // Firebase Storage-এ আপডেট করবে
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_profile)

        ivProfilePhoto = findViewById(R.id.ivProfilePhoto)
        tvProfileNameHeader = findViewById(R.id.tvProfileNameHeader)
        tvProfileStatusHeader = findViewById(R.id.tvProfileStatusHeader)
        tvTotalQuestionsCount = findViewById(R.id.tvTotalQuestionsCount)
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)

        // 🔥 SwipeRefresh ডিজাইন এবং লজিক সেট করা
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.primaryColor))
        // Pull-to-refresh runs the same read that onResume does.
        swipeRefreshLayout.setOnRefreshListener {
            refreshData()
        }

        // The client built here is kept in a field so that logout can sign out of the Google
        // account as well as Firebase.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail().build()
        googleSignInClient = GoogleSignIn.getClient(this, gso)

        // ফটো আপলোড বাটন ক্লিক করলে Photo Picker চালু হবে
        findViewById<View>(R.id.btnUploadPhoto).setOnClickListener {
            pickMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }

        // Turning off light status bars makes the status bar icons draw light, not dark.
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController.isAppearanceLightStatusBars = false
        // With edge-to-edge on, the app bar is padded by the system bar insets on the left, top
        // and right only, and its bottom padding stays 0. Returning the insets unconsumed lets
        // other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.appBarLayout)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, 0)
            insets
        }

        findViewById<Toolbar>(R.id.toolbarProfile).setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        val btnEdit = findViewById<View>(R.id.btnEditProfile)
        val btnLogout = findViewById<View>(R.id.btnLogout)
        btnEdit.setOnClickListener { showEditProfileDialog() }
        btnLogout.setOnClickListener {
            // The Firebase sign-out happens at once. The preferences are cleared and LoginActivity
            // is started only when the Google sign-out task completes, whether it succeeded or
            // failed.
            FirebaseAuth.getInstance().signOut()
            googleSignInClient.signOut().addOnCompleteListener {
                val sharedPref = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                sharedPref.edit { clear() }
                val intent = Intent(this, LoginActivity::class.java)
                // NEW_TASK together with CLEAR_TASK removes every activity in the task, so Back
                // cannot return to the profile after logout.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                finish()
            }
        }
    }

    // 🔥 Firebase Storage-এ ফটো আপলোড করার ফাংশন
    private fun uploadImageToFirebase(uri: Uri) {
        // When no user is signed in, nothing is uploaded and no toast is shown.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        // The path is fixed per user, so each upload overwrites the earlier photo at
        // profile_photos/<uid>.jpg.
        val storageRef = FirebaseStorage.getInstance().getReference("profile_photos/$uid.jpg")

        Toast.makeText(this, "ছবি আপলোড হচ্ছে...", Toast.LENGTH_SHORT).show()

        // The download URL is requested only after putFile succeeds. The failure listener is
        // attached to the upload task only, so only an upload failure shows a toast.
        storageRef.putFile(uri).addOnSuccessListener {
            storageRef.downloadUrl.addOnSuccessListener { downloadUri ->
                updateProfilePhotoUrl(downloadUri.toString()) // ডাটাবেস আপডেট করবে
            }
        }.addOnFailureListener {
            Toast.makeText(this, "আপলোড ব্যর্থ হয়েছে!", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The URL is written to users/<uid>/profilePhotoUrl. ivProfilePhoto changes and the toast
     * appears only after that write succeeds.
     */
    private fun updateProfilePhotoUrl(url: String) {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        val dbRef = FirebaseDatabase.getInstance().getReference("users").child(uid)
        dbRef.child("profilePhotoUrl").setValue(url).addOnSuccessListener {
            Glide.with(this)
                .load(url)
                .circleCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .thumbnail(0.1f)
                .placeholder(R.drawable.ic_profile) // 🔥 ইমেজ লোড হওয়ার আগে এই ছবি দেখাবে
                .into(ivProfilePhoto)
            Toast.makeText(this, "প্রোফাইল ফটো আপডেট হয়েছে!", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * fetchProfileData only starts an asynchronous read, so the spinner is hidden after a fixed
     * 1000 ms whether or not the read has returned.
     */
    private fun refreshData() {
        fetchProfileData()
        Handler(Looper.getMainLooper()).postDelayed({
            swipeRefreshLayout.isRefreshing = false
        }, 1000)
    }

    private fun showEditProfileDialog() {
        val sharedPref = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)

        // ১. বর্তমান ডাটা SharedPreferences থেকে আনা
        val currentName = sharedPref.getString("userName", getString(R.string.guest)) ?: getString(R.string.guest)
        val currentEmail = sharedPref.getString("userEmail", getString(R.string.unknown_email)) ?: getString(R.string.unknown_email)
        val currentPhone = sharedPref.getString("userPhone", getString(R.string.unknown_phone)) ?: getString(R.string.unknown_phone)

        // ২. ডায়লগ সেটআপ
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_edit_profile)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The dialog is 90% of the screen width, so a 1080 px screen gives 972 px. Its height
        // wraps the content.
        val width = (resources.displayMetrics.widthPixels * 0.9).toInt()
        dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)

        val etName = dialog.findViewById<EditText>(R.id.etEditName)
        val etEmail = dialog.findViewById<EditText>(R.id.etEditEmail)
        val etPhone = dialog.findViewById<EditText>(R.id.etEditPhone)

        // ৩. ফিল্ডগুলোতে বর্তমান তথ্য বসানো
        etName.setText(if (currentName != getString(R.string.guest)) currentName else "")
        etEmail.setText(if (currentEmail != getString(R.string.unknown_email)) currentEmail else "")
        etPhone.setText(if (currentPhone != getString(R.string.unknown_phone) && currentPhone != "Not provided") currentPhone else "")

        val btnCancel = dialog.findViewById<Button>(R.id.btnCancelEdit)
        val btnSave = dialog.findViewById<Button>(R.id.btnSaveEdit)

        btnCancel.setOnClickListener { dialog.dismiss() }

        // ৪. ডাটা সেভ করার বাটন
        btnSave.setOnClickListener {
            val newName = etName.text.toString().trim()
            val newEmail = etEmail.text.toString().trim()
            val newPhone = etPhone.text.toString().trim()

            // Email may be left empty. Only the name and phone are required.
            if (newName.isEmpty() || newPhone.isEmpty()) {
                Toast.makeText(this, "নাম এবং ফোন নম্বর পূরণ করুন", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // 🔥 ফোন নম্বর ১১ ডিজিট ও 01 দিয়ে শুরু কি না তা চেক করা
            if (newPhone.length != 11 || !newPhone.startsWith("01")) {
                Toast.makeText(this, "সঠিক ১১-ডিজিটের ফোন নম্বর দিন (যেমন: 01xxxxxxxxx)", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The button is disabled before the asynchronous query so that a second tap cannot
            // start another one.
            btnSave.isEnabled = false
            btnSave.text = "সেভ হচ্ছে..."
            val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return@setOnClickListener
            val dbRef = FirebaseDatabase.getInstance().getReference("users")

            // --- ভ্যালিডেশন ১: ফোন নম্বর ডুপ্লিকেট চেক ---
            dbRef.orderByChild("phone").equalTo(newPhone).addListenerForSingleValueEvent(
                ProfileActivityShowEditProfileDialogClosure(uid, btnSave, this, sharedPref, newName, newEmail, newPhone, dbRef, dialog)
            )
        }
        dialog.show()
    }

    /**
     * Profile data is reloaded on every resume, including the first one after onCreate, so
     * onCreate does not fetch it itself.
     */
    override fun onResume() { super.onResume(); fetchProfileData() }

    private fun fetchProfileData() {
        val sharedPref = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)

        val fallbackName = sharedPref.getString("userName", getString(R.string.guest)) ?: getString(R.string.guest)
        val fallbackEmail = sharedPref.getString("userEmail", getString(R.string.unknown_email)) ?: getString(R.string.unknown_email)
        val fallbackPhone = sharedPref.getString("userPhone", getString(R.string.unknown_phone)) ?: getString(R.string.unknown_phone)

        // The cached values are shown right away, so the screen is filled even with no signed-in
        // user or no network. The database read may replace them later.
        findViewById<TextView>(R.id.tvUserName).text = fallbackName
        findViewById<TextView>(R.id.tvUserEmail).text = fallbackEmail
        findViewById<TextView>(R.id.tvUserPhone).text = fallbackPhone
        // Only the name goes into the header here. tvProfileStatusHeader and tvTotalQuestionsCount
        // are not set in this class.
        tvProfileNameHeader.text = fallbackName

        // With no signed-in user, the screen keeps only the cached values.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        val userRef = FirebaseDatabase.getInstance().getReference("users").child(uid)

        // This is a one-shot read, not a live listener. Later database changes show up only on the
        // next resume or pull-to-refresh.
        userRef.addListenerForSingleValueEvent(
            ProfileActivityFetchProfileDataClosure(fallbackName, fallbackEmail, fallbackPhone, this, sharedPref)
        )
    }
}
