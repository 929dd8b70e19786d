/*
 * Lets the user set the departure point, destination and ride time for a replace-car order,
 * collecting them in one lazily created CallOrderBody that is passed to the parent MainFragment.
 * The start point comes from the parent's map camera through onAddressChange or from
 * SelectAddressActivity with request code 0. The destination comes only from that activity, with
 * request code 1. The ride time is either immediate or a booking, and the booking's earliest slot
 * depends on the server setting ec_orderTypeTime, which getSystemSet stores in time; while time is
 * -1, the booking and picker paths fetch the setting first.
 */
package com.privevex.user.ui.replace_car.fragments

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.support.v4.view.ViewCompat
import android.util.TypedValue
import android.widget.Toast

import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.applyScheduler
import cn.kt.baselib.utils.dispose
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.hide
import cn.kt.baselib.utils.show
import cn.kt.baselib.utils.withScheduler

import com.amap.api.maps.model.LatLng
import com.privevex.user.fragments.MainFragment
import com.privevex.user.models.AppSetting
import com.privevex.user.models.CallOrderBody
import com.privevex.user.api.ApiUrls
import com.privevex.user.net.RespSubscriber
import com.privevex.user.ui.common.dialog.SelectTimeDialog
import com.privevex.user.ui.express_car.SelectAddressActivity
import com.privevex.user.utils.checkPermissionByOps
import com.tbruyelle.rxpermissions2.RxPermissions
import com.yqtravel.user.R

import kotlinx.android.synthetic.main.fragment_replace_car_address.*

import org.jetbrains.anko.dip
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.support.v4.withArguments

import java.util.Calendar

class RCAddressFragment : BaseFragment(), MainFragment.OnAddressChangeListener {
    override fun contentViewId(): Int {
        return R.layout.fragment_replace_car_address
    }

    /**
     * Runs once on first display: it attaches every click and check listener, registers with the
     * parent for camera changes, requests location permission, fills in an immediate-ride time
     * unless booking is already selected, and fetches the system setting with type 0 so time is
     * usually loaded before the user needs it.
     */
    override fun onFirstVisibleToUser() {
        ViewCompat.setElevation(rl_content, requireActivity().dip(4).toFloat())
        // Switching mode restyles the radio buttons (16dip bold for the selected one, 14dip plain
        // for the other) and sets isBooking to 1 or 0. Booking needs the lead time, so while it is
        // still -1 a fetch with type 1 runs first and computes the default time when the value
        // arrives.
        rg.setOnCheckedChangeListener { group, checkedId ->
            if (checkedId == R.id.rb_booking) {
                tv_time.show()
                rb_booking.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
                rb_booking.paint.isFakeBoldText = true
                rb_now.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                rb_now.paint.isFakeBoldText = false
                callOrderBody.isBooking = 1
                if (time == -1) {
                    getSystemSet(1)
                } else {
                    getDefaultTime()
                }
            } else {
                tv_time.hide()
                rb_now.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
                rb_now.paint.isFakeBoldText = true
                rb_booking.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                rb_booking.paint.isFakeBoldText = false
                callOrderBody.isBooking = 0
            }
        }
        // The picker also needs the lead time; with type 2, getSystemSet opens the dialog only
        // after the setting has loaded.
        tv_time.setOnClickListener {
            if (time == -1) {
                getSystemSet(2)
            } else {
                showTimeDialog()
            }
        }
        tv_start_address.setOnClickListener {
            // Without a city id there is no served city to search in, so the user is prompted and
            // the parent opens its city chooser.
            if (startCityId.isNullOrEmpty()) {
                Toast.makeText(requireActivity(), "请选择已开通服务的城市", Toast.LENGTH_SHORT)
                    .show()
                (parentFragment as? MainFragment)?.chooseOpenCity()
            } else {
                // The start picker receives the current start city through the endCityId/endCity
                // extras, which limits the search to that city; the result returns with request
                // code 0.
                startActivityForResult(
                    requireActivity().intentFor<SelectAddressActivity>(
                        "endCityId" to startCityId,
                        "endCity" to startCity
                    ),
                    0
                )
            }
        }
        tv_end_address.setOnClickListener {
            // A destination requires a real departure: a city id and a start name that differs
            // from both placeholder texts compared here.
            if ((startCityId.isNullOrEmpty()) || (startName == "请设置出发地点" || startName == "...")) {
                Toast.makeText(requireActivity(), "请先选择出发地址", Toast.LENGTH_SHORT).show()
            } else {
                // The picker receives type 1 and stays within the start city; its result returns
                // with request code 1.
                startActivityForResult(
                    requireActivity().intentFor<SelectAddressActivity>(
                        "type" to 1,
                        "endCityId" to startCityId,
                        "endCity" to startCity
                    ),
                    1
                )
            }
        }
        (parentFragment as? MainFragment)?.addOnCameraChangeListener(this)
        checkPermission()
        // In booking mode the check listener computes the time instead, so only the immediate-ride
        // value is filled in here.
        if (callOrderBody.isBooking != 1) {
            getDefaultTime()
        }
        rb_now.paint.isFakeBoldText = true
        getSystemSet()
    }

    private var startName: String? = null
    private var startLatLng: LatLng? = null
    /**
     * Set when the permission is refused or when the platform ops check fails after a grant.
     */
    private var noLocationPermission = false
    /**
     * One order body shared with the parent and changed in place by every selection.
     */
    private val callOrderBody by lazy { CallOrderBody() }

    private fun checkPermission() {
        // requestEach emits one result per permission. A grant is also confirmed through
        // checkPermissionByOps, and a failure at either step replaces the start text with a prompt
        // to set the start point by hand.
        RxPermissions(activity!!).requestEach(
            Manifest.permission.ACCESS_FINE_LOCATION
        ).applyScheduler().subscribe {
            if (!it.granted) {
                noLocationPermission = true
                tv_start_address.text = "无定位权限，请设置出发地点"
            } else {
                val context = context
                if (context != null && context.checkPermissionByOps(
                        Manifest.permission.ACCESS_FINE_LOCATION
                    )
                ) {
                    noLocationPermission = false
                } else {
                    noLocationPermission = true
                    tv_start_address.text = "无定位权限，请设置出发地点"
                }
            }
        }.dispose(this)
    }

    /**
     * Minimum booking lead time in minutes, read from the server. -1 means not fetched yet, and a
     * missing or unparsable value becomes 0.
     */
    private var time = -1

    /**
     * The type argument chooses what happens once time is known: 0 only stores it, 1 recomputes
     * the default booking time, 2 opens the picker. Because showToast returns false, failures
     * produce no toast.
     */
    private fun getSystemSet(type: Int = 0) {
        ApiUrls.apiService.post("od/userOrder/getSystemSet")
            .withScheduler()
            .subscribe(object : RespSubscriber<ArrayList<AppSetting>>(this) {
                override fun onSuccess(resp: ArrayList<AppSetting>?, msg: String?) {
                    if (resp != null) {
                        for (appSetting in resp) {
                            if (appSetting.keyStr == "ec_orderTypeTime") {
                                time = try {
                                    (appSetting.valueStr ?: "0").toInt()
                                } catch (e: Exception) {
                                    0
                                }
                                // The lead time is also stored on the order body.
                                callOrderBody.bookingTimeSetting = time
                                when (type) {
                                    1 -> getDefaultTime()
                                    2 -> showTimeDialog()
                                }
                            }
                        }
                    }
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }

                override fun showToast(): Boolean {
                    return false
                }
            })
    }

    private fun showTimeDialog() {
        // The dialog receives the lead time as its "time" argument. Its callback returns a list:
        // the first entry is displayed and stored as ridingTimeShow, and the second is sent as
        // ridingTime.
        val dialog = SelectTimeDialog().withArguments("time" to time)
        dialog.setCallback { _, content ->
            if (!content.isNullOrEmpty()) {
                tv_time.text = content[0]
                callOrderBody.ridingTimeShow = content[0]
                callOrderBody.ridingTime = content[1]
            }
        }
        dialog.show(childFragmentManager, "std")
    }

    /**
     * Builds the default ride time from the current clock: for a booking, the lead time plus the
     * current minute, rounded up to ten minutes, with any overflow carried into hours.
     */
    private fun getDefaultTime() {
        val calendar = Calendar.getInstance()
        val hour = calendar.timeInMillis.format("HH").toInt()
        val minute = calendar.timeInMillis.format("mm").toInt()
        if (callOrderBody.isBooking == 1) {
            // round the earliest booking time up to the next full ten minutes
            val time =
                (minute + this.time).run { if (this % 10 != 0) (this / 10 * 10 + 10) else this }
            val displayTime: String
            val sendTime: String
            // The local time shadows the field, and this.time is the lead. Example: at 23:47 with
            // a lead of 30, the sum 77 rounds up to 80; 23 + 80/60 = 24 reaches 24, so this branch
            // shows tomorrow 00:20 (24 % 24 and 80 % 60).
            if (hour + time / 60 >= 24) {
                displayTime =
                    "明天 ${String.format("%02d", (hour + time / 60) % 24)}:${String.format(
                        "%02d",
                        time % 60
                    )}"
                tv_time.text = displayTime
                callOrderBody.ridingTimeShow = displayTime
                // Adding to the day of month relies on Calendar's lenient rollover, so on the last
                // day of a month the date moves into the next month before it is formatted.
                calendar.set(Calendar.DAY_OF_MONTH, calendar[Calendar.DAY_OF_MONTH] + 1)
                sendTime = calendar.timeInMillis.format(
                    "yyyy-MM-dd"
                ) + " ${String.format(
                    "%02d",
                    (hour + time / 60) % 24
                )}:${String.format("%02d", time % 60)}"
                callOrderBody.ridingTime = sendTime
            } else {
                displayTime =
                    "今天 ${String.format("%02d", (hour + time / 60))}:${String.format(
                        "%02d",
                        time % 60
                    )}"
                tv_time.text = displayTime
                callOrderBody.ridingTimeShow = displayTime
                sendTime = calendar.timeInMillis.format(
                    "yyyy-MM-dd"
                ) + " ${String.format("%02d", (hour + time / 60))}:${String.format(
                    "%02d",
                    time % 60
                )}"
                callOrderBody.ridingTime = sendTime
            }
        } else {
            // An immediate ride sends an empty display string and the current timestamp in
            // format()'s default pattern.
            callOrderBody.ridingTimeShow = ""
            callOrderBody.ridingTime = calendar.timeInMillis.format()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results other than RESULT_OK, or results without data, leave the order unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1 && data != null) {
                val endAddress = data.getStringExtra("name")
                val endCityId = data.getStringExtra("cityId")
                val endLatLng = data.getParcelableExtra<LatLng>("latLng")
                // The destination is written to the shared body, and the same body is then passed
                // to the parent through onEndAddressSelected.
                callOrderBody.destAddress = endAddress
                callOrderBody.destLat = endLatLng.latitude
                callOrderBody.destLon = endLatLng.longitude
                callOrderBody.destCityId = endCityId
                (parentFragment as? MainFragment)?.onEndAddressSelected(callOrderBody)
            } else if (requestCode == 0 && data != null) {
                // This local shadows the startLatLng field, so a picked start updates only the
                // body's dep coordinates and not the field.
                val startLatLng = data.getParcelableExtra<LatLng>("latLng")
                startName = data.getStringExtra("name")
                startCity = data.getStringExtra("city")
                startCityId = data.getStringExtra("cityId")
                callOrderBody.depLat = startLatLng.latitude
                callOrderBody.depLon = startLatLng.longitude
                callOrderBody.depAddress = startName ?: ""
                callOrderBody.depCityId = startCityId ?: ""
                // A missing adCode extra is stored as an empty string.
                callOrderBody.depAdCode = data.getStringExtra("adCode") ?: ""
                tv_start_address.text = startName
                (parentFragment as? MainFragment)?.onStartAddressChange(
                    startCity ?: "",
                    startCityId ?: "",
                    callOrderBody
                )
            }
        }
    }

    /**
     * Start city name and id; an empty id blocks both address pickers.
     */
    private var startCity: String? = ""
    private var startCityId: String? = ""
    /**
     * Called by the parent's camera listener; it overwrites the start point with the map location,
     * replacing any earlier choice made in SelectAddressActivity.
     */
    override fun onAddressChange(
        address: String,
        latLng: LatLng,
        cityName: String,
        cityId: String,
        adCode: String
    ) {
        startName = address
        tv_start_address.text = address
        startLatLng = latLng
        startCity = cityName
        startCityId = cityId
        callOrderBody.depAddress = address
        callOrderBody.depLat = latLng.latitude
        callOrderBody.depLon = latLng.longitude
        callOrderBody.depCityId = startCityId ?: ""
        callOrderBody.depAdCode = adCode
    }


    /**
     * Reverses the registration made in onFirstVisibleToUser so the parent stops calling this
     * fragment after it is destroyed.
     */
    override fun onDestroy() {
        (parentFragment as? MainFragment)?.removeOnCameraChangeListener(this)
        super.onDestroy()
    }
}
