/*
 * Shows an Invoice's trips read-only in the trip-choosing layout, with the next button hidden and
 * a count-and-total line.
 */
package com.privevex.user.ui.user

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.gone
import com.privevex.user.models.Invoice
import com.privevex.user.ui.user.adapters.InvoiceTripAdapter
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.activity_invoice_choose_trip.*

/** The trips of an invoice (extra "data"). */
class ViewInvoiceTripActivity : TitleActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoice_choose_trip)
        setTitle("开票行程")
        // The extra must be an Invoice; a missing one makes the cast throw.
        val trips = (intent.getSerializableExtra("data") as Invoice).list
        mRecyclerView.layoutManager = LinearLayoutManager(this)
        mRecyclerView.adapter = InvoiceTripAdapter(trips)
        // Null money counts as 0.0, so trips of 20.0 and null give a count of 2 and a total of
        // 20.0 before formatting.
        tv_money.text = "${trips.size}个行程 共${trips.sumOf { it.money ?: 0.0 }.format()}元"
        tv_next.gone()
    }
}
