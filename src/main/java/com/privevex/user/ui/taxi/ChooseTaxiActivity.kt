/*
 * Lets the user look up drivers by a typed vehicle number and hands the chosen CarInfo back to the
 * caller as the "data" extra with RESULT_OK. Typing starts a search after a 500 ms pause once the
 * text has at least 7 characters. The keyboard search action and the search button start one at
 * once, behind a non-cancelable dialog. Every request goes through search(), and its
 * DriverSubscriber refills mCars, the list the adapter shows; clearing the text empties that list.
 */
package com.privevex.user.ui.taxi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.addToLifecycle
import cn.kt.baselib.utils.applyScheduler
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.ofMain
import cn.kt.baselib.utils.show
import cn.kt.baselib.view.BaseView
import com.jakewharton.rxbinding2.widget.RxTextView
import com.privevex.user.models.CarInfo
import com.privevex.user.api.ApiUrls
import com.privevex.user.net.RespSubscriber
import com.privevex.user.ui.taxi.adapter.CarAdapter
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.activity_choose_taxi.*
import java.util.concurrent.TimeUnit

class ChooseTaxiActivity : TitleActivity() {

    /**
     * Owned by this activity and shared with CarAdapter and DriverSubscriber; every change is
     * followed by notifyDataSetChanged so the list and the view stay in step.
     */
    private val mCars = arrayListOf<CarInfo>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_taxi)
        title = "预约车辆"
        mRecyclerView.setHasFixedSize(true)
        mRecyclerView.layoutManager = LinearLayoutManager(this)
        val carAdapter = CarAdapter(mCars)
        mRecyclerView.adapter = carAdapter
        // Returns the tapped item to the caller and closes this screen.
        carAdapter.setOnCarClickListener { _, position ->
            val info = mCars[position]
            val intent = Intent().apply { putExtra("data", info) }
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
        // skipInitialValue ignores the text present at subscription. debounce lets an event
        // through only after 500 ms with no edit, so typing seven characters quickly sends one
        // search, not seven.
        RxTextView.afterTextChangeEvents(etContent)
                .skipInitialValue()
                .debounce(500, TimeUnit.MILLISECONDS)
                .ofMain()
                .subscribe {
                    if (it.editable().isNullOrEmpty()) {
                        tvClear.gone()
                        mCars.clear()
                        mRecyclerView.adapter?.notifyDataSetChanged()
                    } else {
                        tvClear.show()
                        // Shorter text clears the results without a request; for example, 6
                        // characters show an empty list.
                        if ((it.editable()?.length ?: 0) >= 7) {
                            //开始请求服务
                            search(it.editable().toString())
                        } else {
                            mCars.clear()
                            mRecyclerView.adapter?.notifyDataSetChanged()
                        }
                    }
                }
                .addToLifecycle(this)
        // Returns true for every action, not only search, so the editor treats all of them as
        // handled.
        etContent.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val content = etContent.text.toString().trim()
                if (content.isEmpty()) {
                    Toast.makeText(this, "请输入要搜索的车牌号", Toast.LENGTH_SHORT).show()
                    return@setOnEditorActionListener true
                }
                // Only the button and the keyboard paths show the dialog; the typing path searches
                // without one.
                showDialog(cancelable = false)
                search(content)
            }
            true
        }
        tvClear.setOnClickListener {
            etContent.text.clear()
            mCars.clear()
            mRecyclerView.adapter?.notifyDataSetChanged()
        }
        tvSearch.setOnClickListener {
            val content = etContent.text.toString().trim()
            if (content.isEmpty()) {
                Toast.makeText(this, "请输入要搜索的车牌号", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            showDialog(cancelable = false)
            search(content)
        }
    }

    /**
     * The key is sent as given, untrimmed on the typing path, and also kept by the subscriber so
     * it can check the reply against the current text.
     */
    private fun search(key: String) = ApiUrls.instance
            .apiService
            .post("driver/getDriverByVehicleNo", mapOf("vehicleNo" to key))
            .applyScheduler()
            .subscribe(DriverSubscriber(true, this, this, this, key))

    /**
     * Here the activity fills both view slots and the activity slot. search always passes true, so
     * showToast returns true.
     */
    class DriverSubscriber(
            private val handleError: Boolean,
            private val view: BaseView,
            baseView: BaseView,
            private val activity: ChooseTaxiActivity,
            private val key: String
    ) : RespSubscriber<ArrayList<CarInfo>>(baseView) {

        // Replaces the whole list, so a null response leaves it empty. An answer for a text the
        // user has since cleared or changed is dropped.
        override fun onSuccess(resp: ArrayList<CarInfo>?, msg: String?) {
            if (activity.etContent.text.toString().trim() != key.trim()) return
            activity.mCars.clear()
            resp?.also { activity.mCars.addAll(it) }
            activity.mRecyclerView.adapter?.notifyDataSetChanged()
        }

        override fun showToast() = handleError

        // Adds nothing beyond the base handling.
        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }
}
