/*
 * Lets the user tick trips from the server's order list, shows their count and total, and passes
 * the ticked ones to PerfectInvoiceInfoActivity. Selection lives in each Order's isSelected flag.
 * chosen is recomputed from trips on every read, so the total, the ids and the invoice lines all
 * come from the same flags. Loading starts with the invoice/postFee request handed to
 * TripFeeSubscriber. The companion functions expose the private postFee, fullMoney, updateMoney
 * and getTrips to code outside the class.
 */
package com.privevex.user.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.applyFlowableSchedulers
import cn.kt.baselib.utils.format
import com.privevex.user.api.ApiUrls
import com.privevex.user.models.Invoice
import com.privevex.user.models.InvoiceTrip
import com.privevex.user.models.Order
import com.privevex.user.net.RespSubscriber
import com.privevex.user.ui.user.adapters.ChooseTripAdapter
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.activity_invoice_choose_trip.*
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.toast

/** The paid trips not yet invoiced: tap to choose, then fill the invoice (request 1; RESULT_OK closes). */
class InvoiceChooseTripActivity : TitleActivity() {
    companion object {
        fun setPostFee(a: InvoiceChooseTripActivity, fee: Double) { a.postFee = fee }
        fun setFullMoney(a: InvoiceChooseTripActivity, money: Double) { a.fullMoney = money }
        fun updateMoney(a: InvoiceChooseTripActivity) = a.updateMoney()
        fun getTrips(a: InvoiceChooseTripActivity) = a.getTrips()
    }

    /**
     * Both stay 0.0 until set through the companion, and they are forwarded unchanged to the next
     * screen.
     */
    private var postFee = 0.0
    private var fullMoney = 0.0
    private val trips = ArrayList<Order>()
    private val adapter = ChooseTripAdapter(trips)
    /**
     * A new filtered list on each access, so it always matches the current flags.
     */
    private val chosen get() = trips.filter { it.isSelected }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoice_choose_trip)
        setTitle("按行程开票")
        mRecyclerView.layoutManager = LinearLayoutManager(this)
        mRecyclerView.adapter = adapter
        // A tap flips one trip's flag, redraws only that row and refreshes the total line.
        adapter.setOnItemClick { _, position ->
            trips[position].isSelected = !trips[position].isSelected
            adapter.notifyItemChanged(position)
            updateMoney()
        }
        tv_next.setOnClickListener {
            if (chosen.isEmpty()) {
                toast("请选择行程")
                return@setOnClickListener
            }
            val invoice = Invoice()
            // Each chosen Order becomes one InvoiceTrip with its addresses, paid money, riding
            // time and service name.
            chosen.mapTo(invoice.list) { InvoiceTrip(it.depAddress, it.destAddress, it.payMoney, it.ridingTime, it.serviceName) }
            // ids joins the chosen ids with commas, and a null id leaves an empty slot: ids a and
            // null give "a,". money sums payMoney with null as 0.0, so 30.0 and null give 30.0.
            startActivityForResult<PerfectInvoiceInfoActivity>(1, "ids" to chosen.joinToString(",") { it.id ?: "" },
                "money" to chosen.sumOf { it.payMoney ?: 0.0 }, "fullMoney" to fullMoney, "" to postFee, "data" to invoice)
        }
        showLoading()
        ApiUrls.apiService.post("invoice/postFee").applyFlowableSchedulers().subscribe(TripFeeSubscriber(true, this, this, this))
    }

    private fun updateMoney() {
        tv_money.text = "${chosen.size}个行程 共${chosen.sumOf { it.payMoney ?: 0.0 }.format()}元"
    }

    private fun getTrips() {
        // Only the first page of up to 100 orders is requested.
        ApiUrls.apiService.post("invoice/orderList", mapOf("current" to "1", "size" to "100"))
            .applyFlowableSchedulers().subscribe(object : RespSubscriber<ArrayList<Order>>(this) {
                override fun onSuccess(resp: ArrayList<Order>?, msg: String?) {
                    trips.clear()
                    trips.addAll(resp ?: ArrayList())
                    adapter.notifyDataSetChanged()
                    // Redrawn so the count and total match the reloaded list.
                    updateMoney()
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other result code leaves this screen open with its ticks kept.
        if (resultCode == Activity.RESULT_OK) finish()
    }
}
