/*
 * Shows the package passed in through the intent, lets the user copy a bKash number, and takes a
 * sender number and transaction ID to store as a pending request in the Realtime Database. Two
 * live listeners on settings paths keep the shown bKash number and the WhatsApp number field
 * current while the screen is open, and onDestroy detaches them. A submission runs in order: a
 * query for an existing request with the same trxId, then a read of the user's name, then a write
 * under payment_requests. Only a successful write opens the pending dialog, which either opens a
 * prefilled WhatsApp chat or returns to MainActivity.
 */
package com.velnonor.livemcq

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener

class PaymentActivity : AppCompatActivity() {

    /**
     * Used until the whatsapp settings value arrives; the listener overwrites it, so
     * confirmViaWhatsApp uses whichever value was loaded last.
     */
    private var WHATSAPP_NUMBER = "8801700000000"
    /**
     * Created at construction so onDestroy can remove listeners through the same references that
     * onCreate attached them to.
     */
    private val bkashRef = FirebaseDatabase.getInstance().getReference("settings/payment_methods/bkash")
    private val whatsappRef = FirebaseDatabase.getInstance().getReference("settings/payment_methods/whatsapp")
    private var bkashListener: ValueEventListener? = null
    private var whatsappListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)

        // Handle keyboard visibility to ensure fields are scrollable
        val scrollView = findViewById<ScrollView>(R.id.paymentScrollView)
        // Runs on every global layout pass, including the resize when the keyboard opens; the post
        // defers the scroll until layout finishes, then scrolls to 24 px above the focused view's
        // top offset within its parent.
        scrollView?.viewTreeObserver?.addOnGlobalLayoutListener {
            val focusedView = currentFocus
            if (focusedView != null && scrollView != null) {
                scrollView.post {
                    scrollView.smoothScrollTo(0, focusedView.top - 24)
                }
            }
        }

        // The fallbacks apply only when the extra is missing; price stays a string and is shown
        // with ".00" appended, so "500" displays as "৳ 500.00".
        val pkgName = intent.getStringExtra("pkgName") ?: "প্যাকেজ"
        val price = intent.getStringExtra("pkgPrice") ?: "০"

        findViewById<TextView>(R.id.tvOrderPackageName).text = pkgName
        findViewById<TextView>(R.id.tvPaymentAmount).text = "৳ $price.00"

        findViewById<ImageView>(R.id.btnBackPayment).setOnClickListener { finish() }

        findViewById<MaterialButton>(R.id.btnCopyNumber).setOnClickListener {
            // Copies whatever the TextView currently shows: the value the bkash listener delivered
            // last, or the layout's own text if nothing has arrived yet.
            val number = findViewById<TextView>(R.id.tvBkashNumber).text.toString()
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("bKash Number", number)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(this, "\u09a8\u09ae\u09cd\u09ac\u09b0\u099f\u09bf \u0995\u09aa\u09bf \u0995\u09b0\u09be \u09b9\u09af\u09bc\u09c7\u099b\u09c7", Toast.LENGTH_SHORT).show()
        }

        // Fetch bkash number from settings
        bkashListener = bkashRef
            .addValueEventListener(object : ValueEventListener {
                // Called once with the current value and again on every later change, so an edited
                // number replaces the text while the screen is open.
                override fun onDataChange(snapshot: DataSnapshot) {
                    findViewById<TextView>(R.id.tvBkashNumber).text = snapshot.getSafeString()
                }
                // Read errors are ignored and the previous text stays.
                override fun onCancelled(error: DatabaseError) {}
            })

        // Fetch whatsapp number from settings
        whatsappListener = whatsappRef
            .addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // The current number is passed as the fallback, so the value held before this
                    // update is the one offered if the snapshot yields no string.
                    WHATSAPP_NUMBER = snapshot.getSafeString(WHATSAPP_NUMBER)
                }
                override fun onCancelled(error: DatabaseError) {}
            })

        val etSender = findViewById<TextInputEditText>(R.id.etSenderNumber)
        val etTrxId = findViewById<TextInputEditText>(R.id.etTrxId)

        // Both inputs are trimmed before the check, so whitespace-only input counts as empty and
        // shows the toast instead of submitting.
        findViewById<MaterialButton>(R.id.btnConfirmPayment).setOnClickListener {
            val sender = etSender.text.toString().trim()
            val trxId = etTrxId.text.toString().trim()

            if (sender.isNotEmpty() && trxId.isNotEmpty()) {
                confirmPayment(pkgName, price, sender, trxId)
            } else {
                Toast.makeText(this, "সবগুলো তথ্য পূরণ করুন", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Returns silently when no user is signed in, before the button is touched; otherwise the
     * steps below are chained through callbacks, each starting only from the previous one's
     * result.
     */
    private fun confirmPayment(name: String, price: String, sender: String, trxId: String) {
        val currentUser = FirebaseAuth.getInstance().currentUser ?: return
        val uid = currentUser.uid ?: return
        val rootRef = FirebaseDatabase.getInstance().reference
        val requestsRef = rootRef.child("payment_requests")

        // UI Feedback: Disable button and show loading state
        val btnConfirm = findViewById<MaterialButton>(R.id.btnConfirmPayment)
        // Disabled before the query so further taps cannot start a second check while this one is
        // running; the branches below restore the label and enable it again.
        btnConfirm.isEnabled = false
        btnConfirm.text = "যাচাই করা হচ্ছে..."

        // Pre-check if TRXID already exists
        requestsRef.orderByChild("trxId").equalTo(trxId).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // At least one match means this trxId was already submitted, so the flow stops
                // here with the button restored and no write.
                if (snapshot.exists()) {
                    btnConfirm.isEnabled = true
                    btnConfirm.text = "কনফার্ম করুন"
                    Toast.makeText(this@PaymentActivity, "\u274c \u098f\u0987 TrxID \u09a6\u09bf\u09af\u09bc\u09c7 \u0986\u0997\u09c7\u0987 \u09aa\u09c7\u09ae\u09c7\u09a8\u09cd\u099f \u0995\u09b0\u09be \u09b9\u09af\u09bc\u09c7\u099b\u09c7! \u09a8\u09a4\u09c1\u09a8 TrxID \u09ac\u09cd\u09af\u09ac\u09b9\u09be\u09b0 \u0995\u09b0\u09c1\u09a8\u0964", Toast.LENGTH_LONG).show()
                } else {
                    // Fetch user name first
                    rootRef.child("users").child(uid).child("name").get()
                        .addOnSuccessListener { nameSnap ->
                            val fullName = nameSnap.getSafeString("User")
                            // push() makes a new unique key on the client; the same key is used as
                            // the child name and stored again in the "id" field.
                            val requestId = requestsRef.push().key ?: return@addOnSuccessListener
                            
                            val requestData = mapOf(
                                "id" to requestId,
                                "uid" to uid,
                                "userName" to fullName,
                                "pkgName" to name,
                                "price" to price,
                                "senderNumber" to sender,
                                "trxId" to trxId,
                                "status" to "pending",
                                "timestamp" to ServerValue.TIMESTAMP
                            )

                            // Writes the whole map at once; ServerValue.TIMESTAMP is replaced with
                            // the server's clock when the write is applied.
                            requestsRef.child(requestId).setValue(requestData)
                                .addOnCompleteListener { task ->
                                    btnConfirm.isEnabled = true
                                    btnConfirm.text = "কনফার্ম করুন"
                                    
                                    // The button has already been restored, so either outcome
                                    // leaves it usable; only success opens the dialog, and a
                                    // failure shows the task's exception message.
                                    if (task.isSuccessful) {
                                        showPendingDialog(name, price, sender, trxId)
                                    } else {
                                        Toast.makeText(this@PaymentActivity, "Error: ${task.exception?.message}", Toast.LENGTH_SHORT).show()
                                    }
                                }
                        }.addOnFailureListener {
                            // If the name read fails, no request is written and the user sees a
                            // generic error.
                            btnConfirm.isEnabled = true
                            btnConfirm.text = "কনফার্ম করুন"
                            Toast.makeText(this@PaymentActivity, "Error fetching user info", Toast.LENGTH_SHORT).show()
                        }
                }
            }

            // On cancellation the button is restored without a message.
            override fun onCancelled(error: DatabaseError) {
                btnConfirm.isEnabled = true
                btnConfirm.text = "কনফার্ম করুন"
            }
        })
    }

    /**
     * Not cancelable, so the dialog closes only through one of its two buttons, and each of them
     * also finishes this activity.
     */
    private fun showPendingDialog(name: String, price: String, sender: String, trxId: String) {
        val dialog = AlertDialog.Builder(this).create()
        val view = layoutInflater.inflate(R.layout.dialog_payment_pending, null)
        dialog.setView(view)
        dialog.setCancelable(false)

        // WhatsApp is launched before finish(), so the user returns to the screen that opened this
        // activity instead of to MainActivity.
        view.findViewById<MaterialButton>(R.id.btnDialogContact).setOnClickListener {
            confirmViaWhatsApp(name, price, sender, trxId)
            dialog.dismiss()
            finish()
        }

        view.findViewById<MaterialButton>(R.id.btnDialogClose).setOnClickListener {
            dialog.dismiss()
            val intent = Intent(this, MainActivity::class.java)
            // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity in the task, removes
            // the activities above it, and hands the intent to that instance instead of creating a
            // new one.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
            finish()
        }
        dialog.show()
    }

    /**
     * Builds a text holding the package, price, sender number and trxId, then opens a WhatsApp
     * send link with ACTION_VIEW; any exception, including no app able to open the link, shows a
     * toast.
     */
    private fun confirmViaWhatsApp(name: String, price: String, sender: String, trxId: String) {
        try {
            val message = "সালাম, আমি অ্যাপ থেকে $name \u09aa\u09c7\u09ae\u09c7\u09a8\u09cd\u099f \u09b0\u09bf\u0995\u09cb\u09df\u09c7\u09b8\u09cd\u099f \u09aa\u09be\u09a0\u09bf\u09df\u09c7\u099b\u09bf\u0964\n" +
                    "প্যাকেজ: $name\n" +
                    "টাকা: $price ৳\n" +
                    "পাঠানোর নম্বর: $sender\n" +
                    "TrxID: $trxId\n" +
                    "অনুগ্রহ করে ভেরিফাই করে অ্যাপ্রুভ করে দিন।"

            // Uri.encode escapes the Bengali text and line breaks for the query string, while the
            // phone number is inserted exactly as loaded.
            val url = "https://api.whatsapp.com/send?phone=$WHATSAPP_NUMBER&text=${Uri.encode(message)}"
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            Toast.makeText(this, "\u09b9\u09cb\u09df\u09be\u099f\u09b8\u0985\u09cd\u09af\u09be\u09aa \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u09df\u09a8\u09bf", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Detaches both settings listeners so they stop writing into this activity's views after it is
     * destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        bkashListener?.let { bkashRef.removeEventListener(it) }
        whatsappListener?.let { whatsappRef.removeEventListener(it) }
    }
}
