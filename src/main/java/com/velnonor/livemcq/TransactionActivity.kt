/*
 * Shows the signed-in user's payment requests as a list, newest first. onCreate wires the views
 * and adapter, then fetchTransactions attaches a live Realtime Database listener filtered by uid.
 * Each snapshot rebuilds the shared transactionList in place and switches between the spinner, the
 * list and the empty state. The adapter holds a reference to that same list, so the list is
 * mutated and then notified, never reassigned. onDestroy detaches the listener using the query and
 * listener kept in fields.
 */
package com.velnonor.livemcq

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class TransactionActivity : AppCompatActivity() {

    private lateinit var rvTransactions: RecyclerView
    private lateinit var llEmptyState: LinearLayout
    private lateinit var pbLoading: ProgressBar

    /**
     * The adapter reads this list directly, so it is cleared and refilled rather than replaced.
     */
    private val transactionList = mutableListOf<Transaction>()
    private lateinit var adapter: TransactionAdapter
    /**
     * Kept next to the listener so that onDestroy can detach the exact query and listener pair
     * that was registered.
     */
    private var requestsQuery: Query? = null
    private var valueEventListener: ValueEventListener? = null

    /**
     * Every field defaults to null, so a record missing any child still yields a row, and the
     * adapter substitutes display fallbacks.
     */
    data class Transaction(
        val pkgName: String? = null,
        val price: String? = null,
        val trxId: String? = null,
        val status: String? = null,
        val timestamp: Long? = null
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_transaction_history)

        val btnBack = findViewById<ImageView>(R.id.btnBack)
        btnBack.setOnClickListener { finish() }

        rvTransactions = findViewById(R.id.rvTransactions)
        llEmptyState = findViewById(R.id.llEmptyState)
        pbLoading = findViewById(R.id.pbLoading)

        rvTransactions.layoutManager = LinearLayoutManager(this)
        /**
         * Passing the mutable list itself means later changes appear after notifyDataSetChanged
         * without building a new adapter.
         */
        adapter = TransactionAdapter(transactionList)
        rvTransactions.adapter = adapter

        /**
         * Called last because the listener callback touches the views and the adapter set up
         * above.
         */
        fetchTransactions()
    }

    private fun fetchTransactions() {
        // With no signed-in user nothing is queried and the spinner is never shown, so the layout
        // keeps its initial visibility.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        pbLoading.visibility = View.VISIBLE

        // orderByChild combined with equalTo limits results to children whose uid field matches
        // the current user.
        val query = FirebaseDatabase.getInstance().getReference("payment_requests")
            .orderByChild("uid")
            .equalTo(uid)
        requestsQuery = query
        // A value listener fires once with the current data and again on every change, so the list
        // is rebuilt on each call. The listener returned here is saved for removal.
        valueEventListener = query.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    pbLoading.visibility = View.GONE
                    // Clearing first keeps a later snapshot from duplicating rows.
                    transactionList.clear()

                    for (item in snapshot.children) {
                        val pkgName = item.child("pkgName").getSafeString()
                        val price = item.child("price").getSafeString()
                        val trxId = item.child("trxId").getSafeString()
                        val status = item.child("status").getSafeString()
                        val timestamp = item.child("timestamp").getSafeLong()

                        transactionList.add(Transaction(pkgName, price, trxId, status, timestamp))
                    }

                    // Sort newest first
                    if (transactionList.size > 1) {
                        // Missing timestamps count as 0 and sink to the bottom. For example,
                        // timestamps 500, null and 900 sort as 900, 500, null.
                        transactionList.sortByDescending { it.timestamp ?: 0L }
                    }

                    // An empty result hides the list and shows the empty-state layout instead.
                    if (transactionList.isEmpty()) {
                        llEmptyState.visibility = View.VISIBLE
                        rvTransactions.visibility = View.GONE
                    } else {
                        llEmptyState.visibility = View.GONE
                        rvTransactions.visibility = View.VISIBLE
                        adapter.notifyDataSetChanged()
                    }
                }

                // On a read failure the spinner is swapped for the empty-state view.
                override fun onCancelled(error: DatabaseError) {
                    pbLoading.visibility = View.GONE
                    llEmptyState.visibility = View.VISIBLE
                }
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both fields stay null if fetchTransactions returned early, and in that case nothing is
        // removed.
        valueEventListener?.let { requestsQuery?.removeEventListener(it) }
    }

    /**
     * Binds each Transaction to an item_transaction row and only reads the list it is given.
     */
    class TransactionAdapter(private val list: List<Transaction>) :
        RecyclerView.Adapter<TransactionAdapter.ViewHolder>() {

        /**
         * Looks up the five text views once per inflated row, so binding does not repeat
         * findViewById.
         */
        class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            val tvName: TextView = v.findViewById(R.id.tvTransactionPkgName)
            val tvPrice: TextView = v.findViewById(R.id.tvTransactionPrice)
            val tvTrxId: TextView = v.findViewById(R.id.tvTransactionTrxId)
            val tvDate: TextView = v.findViewById(R.id.tvTransactionDate)
            val tvStatus: TextView = v.findViewById(R.id.tvTransactionStatus)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // attachToRoot is false because RecyclerView adds the row view itself.
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_transaction, parent, false)
            return ViewHolder(v)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = list[position]
            holder.tvName.text = item.pkgName ?: "Unknown Package"
            // Shown after the taka sign, with a missing price displayed as 0.
            holder.tvPrice.text = "৳ ${item.price ?: "0"}"
            holder.tvTrxId.text = "TrxID: ${item.trxId ?: "N/A"}"

            // The timestamp is treated as epoch milliseconds. Rows without one get an empty date,
            // so a recycled view does not keep an earlier row's text.
            item.timestamp?.let {
                val sdf = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault())
                holder.tvDate.text = sdf.format(Date(it))
            } ?: run {
                holder.tvDate.text = ""
            }

            // Lowercasing makes status matching case-insensitive, and a null status defaults to
            // pending. For example, "APPROVED" displays as "Approved" with the approved
            // background.
            val status = item.status?.lowercase() ?: "pending"
            holder.tvStatus.text = status.replaceFirstChar { it.uppercase() }

            // Any other value, including unrecognised ones, gets the pending background.
            when (status) {
                "approved" -> holder.tvStatus.setBackgroundResource(R.drawable.bg_status_approved)
                "rejected" -> holder.tvStatus.setBackgroundResource(R.drawable.bg_status_rejected)
                else -> holder.tvStatus.setBackgroundResource(R.drawable.bg_status_pending)
            }
        }

        override fun getItemCount() = list.size
    }
}
