/*
 * Safety screen for a trip, with four cards: one opens the emergency contact screen, one the trip
 * record screen, one a route share dialog, and one sends an alarm request. Sharing and the alarm
 * need an order id read lazily from the intent, so their cards are hidden when that id is null or
 * empty. Each of these two actions shows a non-cancelable progress and posts to the API. A nested
 * subscriber holding the activity then handles the response: it opens ShareTripDialog with the
 * fetched Order, or places a call.
 */
package com.privevex.user.ui.taxi

import android.os.Bundle

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.activity.showProgress
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.call
import cn.kt.baselib.utils.hide
import cn.kt.baselib.utils.show
import cn.kt.baselib.view.BaseView

import com.privevex.user.application.CApplication
import com.privevex.user.models.Order
import com.privevex.user.api.ApiUrls
import com.privevex.user.net.RespSubscriber
import com.privevex.user.ui.common.dialog.ShareTripDialog
import com.privevex.user.ui.replace_car.fragments.RCTripRecordActivity
import com.privevex.user.ui.user.EmergencyContactActivity
import com.privevex.user.utils.toRequestBody
import com.yqtravel.user.R

import com.google.gson.JsonObject

import kotlinx.android.synthetic.main.activity_trip_safe_center.*

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments

class TripSafeCenterActivity : TitleActivity() {

  private val id by lazy { intent.getStringExtra("") }
  /**
   * mode chooses the alarm moduleId and is passed to the share dialog as "type". It defaults to 0
   * when the extra is absent.
   */
  private val mode by lazy { intent.getIntExtra("mode", 0) }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_trip_safe_center)
    setTitle("")
    cdContact.setOnClickListener { startActivityForResult<EmergencyContactActivity>(0) }
    cdRecord.setOnClickListener { startActivity<RCTripRecordActivity>() }
    cdShareRoute.setOnClickListener { getOrderDetail() }
    cdAlarm.setOnClickListener { alarmCall() }
    if (id.isNullOrEmpty()) {
      cdShareRoute.hide()
      cdAlarm.hide()
    } else {
      cdShareRoute.show()
      cdAlarm.show()
    }

  }

  private fun getOrderDetail() {
    showProgress(cancelable = false)
    ApiUrls.apiService
      .post("od/userOrder/getOrderInfo", mapOf("orderId" to id).toRequestBody())
      .applySchedulers()
      .subscribe(OrderInfoSubscriber(true, this, this, this))
  }

  private fun alarmCall() {
    if (id.isEmpty()) return
    // mode 0 maps to "2" and 1 maps to "3". Any other value, such as 2 or -1, maps to "4".
    val moduleId = when (mode) {
      0 -> "2"
      1 -> "3"
      else -> "4"
    }
    showProgress(cancelable = false)
    ApiUrls.apiService
      .post(
        "alarm/call",
        mapOf(
          "orderId" to id,
          "lat" to CApplication.lat.toString(),
          "lon" to CApplication.lon.toString(),
          "moduleId" to moduleId,
          "currentLocation" to CApplication.address
        )
      )
      .applySchedulers()
      .subscribe(AlarmCallSubscriber(true, this, this, this))
  }

  class OrderInfoSubscriber(
    private val handleError: Boolean,
    loadingView: BaseView,
    baseView: BaseView,
    private val activity: TripSafeCenterActivity
  ) : RespSubscriber<Order>(baseView) {
    /**
     * A null Order is ignored, so no dialog appears even though the request succeeded.
     */
    override fun onSuccess(result: Order?, resultStr: String?) {
      if (result != null) {
        ShareTripDialog().apply {
          withArguments(
            "" to this@OrderInfoSubscriber.activity.id,
            "data" to result,
            "type" to this@OrderInfoSubscriber.activity.mode
          )
        }.showDialog(activity.supportFragmentManager, "")
      }
    }

    /**
     * Both call sites pass true, so this returns true for every request this screen makes.
     */
    override fun showToast(): Boolean = handleError

    override fun onError(code: Int, msg: String) {
      super.onError(code, msg)
    }
  }

  class AlarmCallSubscriber(
    private val handleError: Boolean,
    loadingView: BaseView,
    baseView: BaseView,
    private val activity: TripSafeCenterActivity
  ) : RespSubscriber<JsonObject>(baseView) {

    override fun onSuccess(result: JsonObject?, resultStr: String?) {
      // The call is placed only from onSuccess. onError only defers to RespSubscriber, so a failed
      // alarm request places no call.
      activity.call("110")
    }

    override fun showToast(): Boolean = handleError

    override fun onError(code: Int, msg: String) {
      super.onError(code, msg)
    }
  }
}
