/*
 * Robolectric tests of buying a package, sending a payment request, the payment history and the
 * developer contact card. Each runs against a fake backend that setUp clears and seeds with one
 * package and the payment settings. Activities open through open(), which binds the given intent
 * to the class and idles, and a flow is followed screen by screen by opening the intent the
 * previous screen started. Whether buying is allowed follows users/$uid/packageActive,
 * users/$uid/expiryDate and settings/app_access/all_features_free, which the tests put directly
 * where an admin would act.
 */
package com.velnonor.livemcq

import android.app.Activity
import android.app.Dialog
import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Packages, the bKash payment request, payment history, the developer card. */
@RunWith(RobolectricTestRunner::class)
class PackageTest {
    /**
     * Key of the user signed up before each test; the user's package status paths are built from
     * it.
     */
    private lateinit var uid: String

    @Before
    fun setUp() {
        TestSupport.reset()
        uid = TestSupport.signUp("rahim@example.com")
        // There is a single package, so the package list has one row and buy() always taps row 0;
        // the prices are strings and pass on as strings.
        TestSupport.put("packages/p1", mapOf("name" to "মাসিক প্যাকেজ", "duration" to "১ মাস", "price" to "200", "originalPrice" to "500"))
        // These are the payment number PaymentActivity shows and the number the pending dialog's
        // contact button sends to.
        TestSupport.put("settings/payment_methods", mapOf("bkash" to "01800000000", "whatsapp" to "8801900000000"))
    }

    /**
     * setClass makes the intent explicit for c, so a bare Intent() with extras and an intent taken
     * from nextStartedActivity both open the right class; idle then lets backend reads land before
     * the caller looks.
     */
    private fun <T : Activity> open(c: Class<T>, intent: Intent = Intent()): T =
        Robolectric.buildActivity(c, intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), c)).setup().get().also { TestSupport.idle() }

    /** The RecyclerView laid out, then its row at [pos]. */
    private fun row(rv: RecyclerView, pos: Int): View {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        return rv.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Every click is followed by idle, so the backend work it starts is done before the next
     * assert.
     */
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick().also { TestSupport.idle() }
    /**
     * Taps Buy on the first row without idling; callers read the outcome from the started intent
     * or the latest toast.
     */
    private fun buy(a: PackageActivity) = row(a.findViewById(R.id.rvPackages), 0).findViewById<View>(R.id.btnBuy).performClick()

    private fun pay(a: PaymentActivity, sender: String, trxId: String) {
        a.findViewById<EditText>(R.id.etSenderNumber).setText(sender)
        a.findViewById<EditText>(R.id.etTrxId).setText(trxId)
        a.click(R.id.btnConfirmPayment)
    }

    /**
     * Reads every request under payment_requests as a list of field maps; a node that was never
     * written reads as null and becomes an empty list.
     */
    private fun requests() = (TestSupport.read("payment_requests") as Map<*, *>?).orEmpty().values.map { it as Map<*, *> }

    @Test
    fun packagesWithNoneActiveOfferBuyingThroughDetailsToPayment() {
        val a = open(PackageActivity::class.java)
        assertEquals("বর্তমান অবস্থা: সক্রিয় নেই 🔒", a.text(R.id.tvPackageStatusTitle))
        assertEquals(1, a.findViewById<RecyclerView>(R.id.rvPackages).adapter!!.itemCount)
        buy(a)
        val details = shadowOf(a).nextStartedActivity
        assertEquals(PackageDetailsActivity::class.java.name, details.component!!.className)
        val d = open(PackageDetailsActivity::class.java, details)
        // The details screen shows the price string "200" with a unit suffix.
        assertEquals("200 টাকা", d.text(R.id.tvDetailPrice))
        assertTrue(TestSupport.texts(d).contains("ব্যাখ্যাসহ ৫ লক্ষ+ প্রশ্ন"))
        d.click(R.id.btnFinalBuy)
        val payment = shadowOf(d).nextStartedActivity
        assertEquals(PaymentActivity::class.java.name, payment.component!!.className)
        // Both extras are strings, so the price arrives as "200", not as a number.
        assertEquals("মাসিক প্যাকেজ", payment.getStringExtra("pkgName"))
        assertEquals("200", payment.getStringExtra("pkgPrice"))
    }

    @Test
    fun payRequestIsPendingUntilTheAdminActivates() {
        // This request belongs to another user and already holds USED1; reusing its trxId must be
        // refused whoever sends it.
        TestSupport.put("payment_requests/r0", mapOf("uid" to "someone", "trxId" to "USED1", "status" to "approved"))
        val p = open(PaymentActivity::class.java, Intent().putExtra("pkgName", "মাসিক প্যাকেজ").putExtra("pkgPrice", "200"))
        assertEquals("01800000000", p.text(R.id.tvBkashNumber))
        p.click(R.id.btnCopyNumber)
        // Copying puts exactly the shown number into the clipboard's first item.
        assertEquals("01800000000", p.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)

        // A missing trxId gives the fill-everything toast, and USED1 gives the already-used toast.
        // The count stays at the seeded 1, so neither attempt writes a request.
        pay(p, "01712345678", "")
        assertEquals("সবগুলো তথ্য পূরণ করুন", ShadowToast.getTextOfLatestToast())
        pay(p, "01712345678", "USED1")
        assertTrue(ShadowToast.getTextOfLatestToast().contains("আগেই"))
        assertEquals(1, requests().size)

        // A new trxId writes one request; its fields are compared in a fixed order with the user's
        // key, stored name, package, price, sender and the pending status.
        pay(p, "01712345678", "NEW123")
        val mine = requests().single { it["trxId"] == "NEW123" }
        assertEquals(listOf(uid, "Rahim", "মাসিক প্যাকেজ", "200", "01712345678", "pending"),
            listOf("uid", "userName", "pkgName", "price", "senderNumber", "status").map { mine[it] })
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // Closing the pending dialog returns to MainActivity, and packageActive is still unset
        // after the request.
        dialog.findViewById<View>(R.id.btnDialogClose).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(p).nextStartedActivity.component!!.className)
        assertNull(TestSupport.read("users/$uid/packageActive"))

        val history = open(TransactionActivity::class.java)
        // History reads the pending request back with its status capitalised.
        assertEquals("Pending", row(history.findViewById(R.id.rvTransactions), 0).findViewById<TextView>(R.id.tvTransactionStatus).text)

        // The admin approves outside the app.
        TestSupport.put("users/$uid/packageActive", true)
        // An expiry date far in the future keeps the package active; the subtitle shows it
        // reformatted, with 2099-12-31 becoming 31 Dec 2099.
        TestSupport.put("users/$uid/expiryDate", "2099-12-31")
        val a = open(PackageActivity::class.java)
        assertEquals("বর্তমান অবস্থা: সক্রিয় ✅", a.text(R.id.tvPackageStatusTitle))
        assertTrue(a.text(R.id.tvPackageStatusSub).startsWith("মেয়াদ শেষ হবে: 31 Dec 2099"))
        // While a package is active, Buy only shows a toast and starts nothing.
        buy(a)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("আপনার একটি প্যাকেজ বর্তমানে সক্রিয় আছে"))
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun pendingDialogContactSendsTheRequestByWhatsApp() {
        val p = open(PaymentActivity::class.java, Intent().putExtra("pkgName", "মাসিক প্যাকেজ").putExtra("pkgPrice", "200"))
        pay(p, "01712345678", "TRX9")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnDialogContact).performClick()
        val url = shadowOf(p).nextStartedActivity.data.toString()
        assertTrue(url.startsWith("https://api.whatsapp.com/send?phone=8801900000000") && url.contains("TRX9"))
        assertTrue(p.isFinishing)
    }

    @Test
    fun expiredPackageAllowsBuyingAndFreeModeRefusesIt() {
        TestSupport.put("users/$uid/packageActive", true)
        TestSupport.put("users/$uid/expiryDate", "2000-01-01")
        val a = open(PackageActivity::class.java)
        assertEquals("বর্তমান অবস্থা: সক্রিয় নেই 🔒", a.text(R.id.tvPackageStatusTitle))
        assertEquals("প্যাকেজের মেয়াদ শেষ হয়ে গেছে", a.text(R.id.tvPackageStatusSub))
        buy(a)
        assertEquals(PackageDetailsActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)

        // Turning on all_features_free while the screen is open switches the title to the open
        // state, and Buy then starts nothing.
        TestSupport.put("settings/app_access/all_features_free", true)
        assertEquals("বর্তমান অবস্থা: উন্মুক্ত 🔓", a.text(R.id.tvPackageStatusTitle))
        buy(a)
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun historyShowsOnlyMyRequestsNewestFirst() {
        TestSupport.put("payment_requests", mapOf(
            "a" to mapOf("uid" to uid, "pkgName" to "পুরনো", "price" to "100", "trxId" to "T1", "status" to "approved", "timestamp" to 1_000L),
            "b" to mapOf("uid" to uid, "pkgName" to "নতুন", "price" to "200", "trxId" to "T2", "status" to "rejected", "timestamp" to 2_000L),
            "c" to mapOf("uid" to "someone", "pkgName" to "অন্যের", "trxId" to "T3", "status" to "pending", "timestamp" to 3_000L)))
        val h = open(TransactionActivity::class.java)
        val rv = h.findViewById<RecyclerView>(R.id.rvTransactions)
        assertEquals(2, rv.adapter!!.itemCount)
        // The first row's texts in order, leaving out index 3; the price gets a taka sign prefix
        // and the trxId a label.
        assertEquals(listOf("নতুন", "৳ 200", "TrxID: T2", "Rejected"), TestSupport.texts(row(rv, 0)).filterIndexed { i, _ -> i != 3 })
        assertEquals("Approved", row(rv, 1).findViewById<TextView>(R.id.tvTransactionStatus).text)
        // Once the history screen is done, TestSupport.leave must report 0 for payment_requests.
        assertEquals(0, TestSupport.leave("payment_requests", h))

        // A fresh user with no requests sees the empty state instead of a list.
        TestSupport.reset()
        TestSupport.signUp("karim@example.com")
        val empty = open(TransactionActivity::class.java)
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.llEmptyState).visibility)
    }

    @Test
    fun developerCardContactsOpenTheirIntents() {
        val d = open(DeveloperActivity::class.java)
        assertEquals("Alex Morgan", d.text(R.id.tvDevName))
        val sent = listOf(R.id.btnDevEmail, R.id.btnDevPhone, R.id.btnDevFacebook, R.id.btnDevWhatsapp).map {
            d.click(it)
            shadowOf(d).nextStartedActivity.let { i -> i.action + " " + i.data }
        }
        assertEquals(listOf("android.intent.action.SENDTO mailto:dev.contact@mail.example", "android.intent.action.DIAL tel:+15550100000",
            "android.intent.action.VIEW https://www.facebook.com/profile.php?id=0"), sent.take(3))
        assertTrue(sent[3].startsWith("android.intent.action.VIEW https://wa.me/15550100000?text="))
    }
}
