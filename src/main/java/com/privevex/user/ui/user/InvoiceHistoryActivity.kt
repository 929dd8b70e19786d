/*
 * Reuses the trip-choosing layout with its money line and next button hidden, and fills the list
 * once from the first page of up to 100 invoices. The adapter is built over the invoices list, so
 * the reply is appended to that list and the adapter is only notified. A tap passes the tapped
 * Invoice to InvoiceDetailActivity as "data".
 */
package com.privevex.user.ui.user

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.applyFlowableSchedulers
import cn.kt.baselib.utils.gone
import com.privevex.user.api.ApiUrls
import com.privevex.user.models.Invoice
import com.privevex.user.net.RespSubscriber
import com.privevex.user.ui.user.adapters.InvoiceRecordAdapter
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.activity_invoice_choose_trip.*
import org.jetbrains.anko.startActivity

/** The user's invoices, newest first; a tap opens the invoice's detail. */
class InvoiceHistoryActivity : TitleActivity() {
    private val invoices = ArrayList<Invoice>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoice_choose_trip)
        setTitle("开票历史")
        tv_money.gone()
        tv_next.gone()
        val adapter = InvoiceRecordAdapter(invoices)
        adapter.setOnItemClick { _, position -> startActivity<InvoiceDetailActivity>("data" to invoices[position]) }
        mRecyclerView.layoutManager = LinearLayoutManager(this)
        mRecyclerView.adapter = adapter
        showLoading()
        ApiUrls.apiService.post("invoice/list", mapOf("current" to "1", "size" to "100"))
            .applyFlowableSchedulers().subscribe(object : RespSubscriber<ArrayList<Invoice>>(this) {
                override fun onSuccess(resp: ArrayList<Invoice>?, msg: String?) {
                    // Appended without clearing, which holds because this request runs only once,
                    // from onCreate.
                    invoices.addAll(resp ?: ArrayList())
                    adapter.notifyDataSetChanged()
                }
            })
    }
}
