/*
 * Shows the packages stored under "packages" in the realtime database as a list, along with a
 * status card saying whether the signed-in user has access. onCreate wires up the views and then
 * starts three value listeners: the user's package status, the package list, and a global
 * free-access flag. Each change to the flag re-runs the status check, so free mode takes priority
 * over the user's own package. The status callback sets isUserPremium, which the list's buy
 * callback reads at tap time. Premium users get a toast; everyone else opens
 * PackageDetailsActivity with the package fields as extras.
 */
package com.velnonor.livemcq

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PackageActivity : AppCompatActivity() {

    // প্যাকেজ কেনার জন্য হোয়াটসঅ্যাপ নম্বর
    private val WHATSAPP_NUMBER = "8801700000000" 

    private var tvStatusSub: TextView? = null
    private lateinit var rvPackages: RecyclerView
    private lateinit var packageAdapter: PackageAdapter
    /**
     * The adapter holds this same list instance, so fetchPackages must clear and refill it in
     * place rather than assign a new list.
     */
    private val packageList = mutableListOf<Package>()
    
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Set only by the global-access listener and read inside the status callback, where it
     * overrides the user's own package state.
     */
    private var isGlobalFreeMode = false
    /**
     * True in free mode or when the user has an active, unexpired package, otherwise false; the
     * buy callback reads it when the button is tapped, not when the row is bound.
     */
    private var isUserPremium = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_package)

        tvStatusSub = findViewById(R.id.tvPackageStatusSub)
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.primaryColor))
        // A pull re-runs both loaders; refreshData hides the spinner on a timer.
        swipeRefreshLayout.setOnRefreshListener { refreshData() }

        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<View>(R.id.btnStatement).setOnClickListener {
            startActivity(Intent(this, TransactionActivity::class.java))
        }

        rvPackages = findViewById(R.id.rvPackages)
        rvPackages.layoutManager = LinearLayoutManager(this)
        // The click lambda reads isUserPremium when the button is tapped, so it reflects the most
        // recent status callback. durationDays is read from the database but not passed on as an
        // extra.
        packageAdapter = PackageAdapter(packageList) { pkg -> 
            if (isUserPremium) {
                Toast.makeText(this, "আপনার একটি প্যাকেজ বর্তমানে সক্রিয় আছে। মেয়াদ শেষ হলে আবার কিনতে পারবেন।", Toast.LENGTH_LONG).show()
            } else {
                val intent = Intent(this, PackageDetailsActivity::class.java)
                intent.putExtra("pkgName", pkg.name)
                intent.putExtra("pkgDuration", pkg.duration)
                intent.putExtra("pkgPrice", pkg.price)
                intent.putExtra("pkgOriginalPrice", pkg.originalPrice)
                intent.putExtra("pkgBuyMsg", pkg.buyMessage)
                intent.putExtra("pkgFeatures", pkg.features)
                intent.putExtra("pkgDiscountText", pkg.discountText)
                startActivity(intent)
            }
        }
        rvPackages.adapter = packageAdapter

        // The first status check runs before the global flag has arrived, so it treats free mode
        // as off; once the flag listener fires, it runs the check again with the real value.
        checkPackageStatus()
        fetchPackages()
        listenForGlobalAccess()
    }

    private fun listenForGlobalAccess() {
        FirebaseDatabase.getInstance().getReference("settings/app_access/all_features_free")
            .addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // Re-evaluating the status card on every change lets a flag switch take effect
                    // without the user's data changing.
                    isGlobalFreeMode = snapshot.getSafeBoolean()
                    checkPackageStatus()
                }
                override fun onCancelled(error: DatabaseError) {}
            })
    }

    private fun fetchPackages() {
        FirebaseDatabase.getInstance().getReference("packages").addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // The whole list is rebuilt on each change, in the order the snapshot returns its
                // children.
                packageList.clear()
                for (pkgSnapshot in snapshot.children) {
                    // Every field is read as text, including price and durationDays, so numeric
                    // values are never checked here.
                    val pkg = Package(
                        name = pkgSnapshot.child("name").getSafeString(),
                        duration = pkgSnapshot.child("duration").getSafeString(),
                        durationDays = pkgSnapshot.child("durationDays").getSafeString(),
                        price = pkgSnapshot.child("price").getSafeString(),
                        originalPrice = pkgSnapshot.child("originalPrice").getSafeString(),
                        buyMessage = pkgSnapshot.child("buyMessage").getSafeString(),
                        features = pkgSnapshot.child("features").getSafeString(),
                        discountText = pkgSnapshot.child("discountText").getSafeString()
                    )
                    packageList.add(pkg)
                }
                // A full data-set notification matches the full rebuild above, since no per-item
                // changes are tracked.
                packageAdapter.notifyDataSetChanged()
            }
            override fun onCancelled(error: DatabaseError) {}
        })
    }

    // কেনার মেসেজসহ হোয়াটসঅ্যাপ চ্যাট খোলে; ব্যর্থ হলে মেসেজ ছাড়া খোলে
    private fun contactForPackage(buyMsg: String) {
        // Uri.encode percent-encodes the message so spaces and Bengali text survive in the query
        // string. If starting the first intent throws, the catch opens the chat without the
        // prefilled text.
        try {
            val message = "আমি আপনার অ্যাপ থেকে $buyMsg কিনতে চাই।"
            val url = "https://api.whatsapp.com/send?phone=$WHATSAPP_NUMBER&text=${Uri.encode(message)}"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
        } catch (e: Exception) {
            val fallbackUrl = "https://api.whatsapp.com/send?phone=$WHATSAPP_NUMBER"
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)))
        }
    }

    private fun checkPackageStatus() {
        // With no signed-in user the method returns early, leaving the card as laid out and
        // isUserPremium false.
        val user = FirebaseAuth.getInstance().currentUser ?: return
        val uid = user.uid ?: return
        
        val statusIcon = findViewById<ImageView>(R.id.ivPackageStatusIcon)
        val statusTitle = findViewById<TextView>(R.id.tvPackageStatusTitle)
        val statusSub = findViewById<TextView>(R.id.tvPackageStatusSub)

        FirebaseDatabase.getInstance().getReference("users").child(uid)
            .addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    val isActive = snapshot.child("packageActive").getSafeBoolean()
                    val expiryDateStr = snapshot.child("expiryDate").getSafeString()

                    var actuallyActive = isActive
                    var expiryMsg = ""

                    // Expiry is only checked when packageActive is true and a date is present.
                    // When the flag is false the user counts as inactive whatever date is stored.
                    if (isActive && expiryDateStr.isNotEmpty()) {
                        try {
                            // A value containing "T" is parsed as date plus hours and minutes. A
                            // date-only value parses to midnight at the start of that day in the
                            // device's time zone, so the package counts as expired from the start
                            // of that day.
                            val sdf = if (expiryDateStr.contains("T")) {
                                SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.getDefault())
                            } else {
                                SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                            }
                            
                            // A string that cannot be parsed jumps to the catch, which leaves
                            // actuallyActive true and shows the raw stored string instead.
                            val expDate = sdf.parse(expiryDateStr)
                            val now = Date()

                            // before() is strict, so an expiry exactly equal to the current
                            // instant still counts as active.
                            if (expDate != null && expDate.before(now)) {
                                actuallyActive = false
                                expiryMsg = "প্যাকেজের মেয়াদ শেষ হয়ে গেছে"
                            } else {
                                // The display format is day, short month name, year, then 12-hour
                                // time with an AM/PM marker, all in the device locale.
                                val displaySdf = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault())
                                expiryMsg = "মেয়াদ শেষ হবে: ${displaySdf.format(expDate!!)}"
                            }
                        } catch (e: Exception) { 
                            e.printStackTrace()
                            expiryMsg = "মেয়াদ শেষ হবে: $expiryDateStr" 
                        }
                    }

                    // Free mode is checked first, so the card shows "open" even for an expired or
                    // missing package, and any expiry message is not shown.
                    if (isGlobalFreeMode) {
                        isUserPremium = true
                        statusIcon.setImageResource(R.drawable.ic_package)
                        statusIcon.setColorFilter(getResources().getColor(R.color.package_primary, theme))
                        statusTitle.text = "বর্তমান অবস্থা: উন্মুক্ত 🔓"
                        statusTitle.setTextColor(getResources().getColor(R.color.package_text_price, theme))
                        statusSub.text = "সব ফিচার এখন সবার জন্য ফ্রি!"
                    } else if (actuallyActive) {
                        isUserPremium = true
                        statusIcon.setImageResource(R.drawable.ic_package)
                        statusIcon.setColorFilter(getResources().getColor(R.color.package_primary, theme))
                        statusTitle.text = "বর্তমান অবস্থা: সক্রিয় ✅"
                        statusTitle.setTextColor(getResources().getColor(R.color.package_text_price, theme))
                        // Without a stored expiry date, the generic premium line is shown instead.
                        statusSub.text = if (expiryMsg.isNotEmpty()) expiryMsg else "আপনি সকল প্রিমিয়াম কন্টেন্ট উপভোগ করছেন"
                    } else {
                        isUserPremium = false
                        statusIcon.setImageResource(R.drawable.ic_lock)
                        statusIcon.setColorFilter(getResources().getColor(android.R.color.holo_red_light, theme))
                        statusTitle.text = "বর্তমান অবস্থা: সক্রিয় নেই 🔒"
                        statusTitle.setTextColor(getResources().getColor(android.R.color.holo_red_dark, theme))
                        // An expired package shows the expiry message; a user who never had a
                        // package sees the prompt to buy one.
                        statusSub.text = if (expiryMsg.isNotEmpty()) expiryMsg else "যে কোনো একটি প্যাকেজ কিনুন"
                    }
                }
                override fun onCancelled(error: DatabaseError) {}
            })
    }

    /**
     * Both loaders are started again and the spinner is hidden after a fixed 1000 ms, whether or
     * not the data has arrived by then.
     */
    private fun refreshData() { checkPackageStatus(); fetchPackages(); Handler(Looper.getMainLooper()).postDelayed({ swipeRefreshLayout.isRefreshing = false }, 1000) }

    /**
     * All fields are nullable strings defaulting to null; the adapter shows null as empty text.
     */
    data class Package(
        val name: String? = null, 
        val duration: String? = null, 
        val durationDays: String? = null,
        val price: String? = null, 
        val originalPrice: String? = null, 
        val buyMessage: String? = null, 
        val features: String? = null,
        val discountText: String? = null
    )

    /**
     * The adapter keeps a reference to the activity's list, not a copy, and reports a buy tap
     * through onBuyClick.
     */
    class PackageAdapter(private val list: List<Package>, private val onBuyClick: (Package) -> Unit) :
        RecyclerView.Adapter<PackageAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_package, parent, false)
            return ViewHolder(v)
        }
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val p = list[position]
            holder.tvDuration.text = p.duration ?: ""
            holder.tvName.text = p.name ?: ""
            holder.tvPrice.text = "৳ ${p.price ?: ""}"
            holder.tvOrigPrice.text = "পূর্বমূল্য ৳ ${p.originalPrice ?: ""} টাকা"
            // The strike-through flag is ORed in so other paint flags are kept; setting it again
            // on a recycled row has no further effect.
            holder.tvOrigPrice.paintFlags = holder.tvOrigPrice.paintFlags or android.graphics.Paint.STRIKE_THRU_TEXT_FLAG
            
            // Rebinding replaces the listener, so a recycled row always calls back with the
            // package it currently shows.
            holder.btnBuy.setOnClickListener { onBuyClick(p) }
        }
        override fun getItemCount() = list.size
        /**
         * The child views are looked up once when a row is inflated and then reused on every bind.
         */
        class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            val tvDuration: TextView = v.findViewById(R.id.tvPkgDuration)
            val tvName: TextView = v.findViewById(R.id.tvPkgName)
            val tvPrice: TextView = v.findViewById(R.id.tvPkgPrice)
            val tvOrigPrice: TextView = v.findViewById(R.id.tvPkgOriginalPrice)
            val btnBuy: Button = v.findViewById(R.id.btnBuy)
        }
    }
}
