/*
 * Collects a ride's pickup point, destination and timing (immediate or booked) into one shared
 * CallOrderBody and hands that same object to the parent MainFragment as addresses change. The
 * start address arrives in two ways: from the parent's map callback through onAddressChange, or
 * from SelectAddressActivity with request code 0. The destination comes from request code 1, which
 * is only allowed once a start city is known. The booking lead time is loaded from a server
 * setting on demand, and getSystemSet's type argument decides whether a default time is computed
 * or the picker is opened once the setting arrives. The parent listener is registered in
 * onFirstVisibleToUser and removed in onDestroy.
 */
package com.privevex.user.ui.express_car.address

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.support.v4.view.ViewCompat
import android.util.TypedValue
import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.DateUtils
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.autoDispose
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible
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
import kotlinx.android.synthetic.main.fragment_special_line_address.*
import org.jetbrains.anko.dip
import org.jetbrains.anko.support.v4.startActivityForResult
import org.jetbrains.anko.support.v4.toast
import org.jetbrains.anko.support.v4.withArguments
import java.util.Calendar

/**
 * Implements OnAddressChangeListener so the parent MainFragment can push map-derived start
 * addresses into this fragment.
 */
class ECAddressFragment : BaseFragment(), MainFragment.OnAddressChangeListener {

    /**
     * Compared against the two placeholder texts in the destination click handler to decide
     * whether a real start has been set.
     */
    private var startName: String? = null
    private var startLatLng: LatLng? = null
    /**
     * Set by checkPermission; it is true when location is refused at the request or fails the
     * follow-up ops check.
     */
    private var noLocationPermission = false
    /**
     * An empty startCityId means no served city is known yet, and both address pickers are blocked
     * until one is.
     */
    private var startCity: String? = ""
    private var startCityId: String? = ""
    /**
     * The same instance is passed to the parent on every address selection, so later edits such as
     * time changes land on the object the parent already holds.
     */
    private val callOrderBody: CallOrderBody by lazy {
        CallOrderBody()
    }
    /**
     * Stays -1 until the server setting is loaded; afterwards it holds the lead time in minutes,
     * or 0 if the value could not be parsed.
     */
    private var time = -1

    override fun contentViewId(): Int {
        return R.layout.fragment_special_line_address
    }

    override fun onFirstVisibleToUser() {
        //设置阴影
        ViewCompat.setElevation(rl_content, requireActivity().dip(4).toFloat())

        // For booking, the time view is shown and the booking tab is enlarged and bolded. If the
        // lead time is still unknown, the setting is fetched with type 1 so that the default time
        // is computed after it arrives.
        rg.setOnCheckedChangeListener { _, checkedId ->
            if (checkedId == R.id.rb_booking) {
                //预约
                tv_time.visible()
                rb_booking.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
                rb_booking.paint.isFakeBoldText = true
                rb_now.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14F)
                rb_now.paint.isFakeBoldText = false
                // Must be set before getDefaultTime runs, because that function branches on
                // isBooking.
                callOrderBody.isBooking = 1
                if (time == -1) {
                    getSystemSet(1)
                } else {
                    getDefaultTime()
                }

            } else {
                //即刻用车
                tv_time.gone()
                rb_now.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
                rb_now.paint.isFakeBoldText = true
                rb_booking.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14F)
                rb_booking.paint.isFakeBoldText = false
                callOrderBody.isBooking = 0
            }
        }

        // The picker needs the lead time, so if it is unloaded the setting is fetched with type 2,
        // which opens the dialog once the setting arrives.
        tv_time.setOnClickListener {
            if (time == -1) {
                getSystemSet(2)
            } else {
                showTimeDialog()
            }
        }
        tv_start_address.setOnClickListener {
            //选择起点
            if (startCityId.isNullOrEmpty()) {
                toast("请选择已开通服务的城市")
                if (parentFragment is MainFragment) (parentFragment as MainFragment).chooseOpenCity()
                return@setOnClickListener
            }
            startActivityForResult<SelectAddressActivity>(0, "endCityId" to startCityId, "endCity" to startCity)
        }
        tv_end_address.setOnClickListener {
            //选择目的地点
            if (startCityId.isNullOrEmpty() || startName == "请设置出发地点" || startName == "...") {
                toast("请先选择出发地址")
                return@setOnClickListener
            }
            // Request code 1 routes the result to the destination branch of onActivityResult.
            startActivityForResult<SelectAddressActivity>(1, "type" to 1, "endCityId" to startCityId, "endCity" to startCity)
        }
        // Paired with removeOnCameraChangeListener in onDestroy.
        if (parentFragment is MainFragment) {
            (parentFragment as MainFragment).addOnCameraChangeListener(this)
        }
        checkPermission()

        // Unless booking is already selected, this fills ridingTime with the current time through
        // the non-booking branch of getDefaultTime.
        if (callOrderBody.isBooking != 1) {
            getDefaultTime()
        }
        // The checked-change listener only restyles the tabs on a change, so the initial bold on
        // rb_now is set here.
        rb_now.paint.isFakeBoldText = true
        // A type 0 prefetch only stores the lead time and bookingTimeSetting, with no follow-up
        // UI.
        getSystemSet()
    }

    /**
     * Scans the settings list for the ec_orderTypeTime key. A null or non-numeric value gives 0.
     * If the key is absent, time stays -1 and no follow-up runs.
     */
    private fun getSystemSet(type: Int = 0) {
        ApiUrls.apiService.post("ec/userOrder/getSystemSet").defaultScheduler().subscribe(object : RespSubscriber<ArrayList<AppSetting>>(this) {
            override fun showToast() = false
            override fun onSuccess(resp: ArrayList<AppSetting>?, msg: String?) {
                resp?.forEach {
                    if (it.keyStr == "ec_orderTypeTime") {
                        time = try {
                            Integer.parseInt(it.valueStr ?: "0")
                        } catch (e: Exception) {
                            0
                        }
                        callOrderBody.bookingTimeSetting = time
                        if (type == 1) {
                            getDefaultTime()
                        } else if (type == 2) {
                            showTimeDialog()
                        }
                    }
                }
            }

            override fun onError(code: Int, msg: String) {
                super.onError(code, msg)
            }
        })
    }

    /**
     * Even after the permission is granted, checkPermissionByOps is run as a second check. Failing
     * either check shows the no-permission prompt in the start address view.
     */
    private fun checkPermission() {
        val rxPermissions = RxPermissions(activity!!)
        val disposable = rxPermissions.requestEach(Manifest.permission.ACCESS_FINE_LOCATION).applySchedulers().subscribe {
            if (!it.granted) {
                // 未同意定位权限
                noLocationPermission = true
                tv_start_address.text = "无定位权限，请设置出发地点"
            } else {
                if (context?.checkPermissionByOps(Manifest.permission.ACCESS_FINE_LOCATION) == true) {
                    // 同意定位权限且检查通过
                    noLocationPermission = false
                } else {
                    // 同意定位权限但检查未通过
                    noLocationPermission = true
                    tv_start_address.text = "无定位权限，请设置出发地点"
                }
            }
        }
        // Ties the subscription to this fragment through autoDispose.
        disposable.autoDispose(this)
    }

    /**
     * The dialog receives the lead time as its "time" argument. The callback list holds the
     * display text at [0] and the submitted value at [1], and a null or empty list is ignored.
     */
    private fun showTimeDialog() {
        SelectTimeDialog().withArguments("time" to time).apply {
            setOnTimeSelected { _, time ->
                if (!time.isNullOrEmpty()) {
                    this@ECAddressFragment.tv_time.text = time[0]
                    callOrderBody.ridingTimeShow = time[0]
                    callOrderBody.ridingTime = time[1]
                }
            }
        }.show(childFragmentManager, "std")
    }

    //获取默认的日期时间
    private fun getDefaultTime() {
        // Rounds now plus the lead time up to a multiple of ten minutes. For example, 10:37 with a
        // lead of 30 gives 67, which rounds to 70, so the result is 11:10 today. 23:50 with a lead
        // of 20 gives 70, so hh is 24 and the result is 00:10 marked 明天. 10:20 with a lead of 10
        // gives 30, which is already a multiple of ten and stays 10:30.
        with(Calendar.getInstance()) {
            val h = DateUtils.formatTime(timeInMillis, "HH").toInt()
            val m = DateUtils.formatTime(timeInMillis, "mm").toInt()

            if (callOrderBody.isBooking == 1) {
                var mm = m + this@ECAddressFragment.time
                if (mm % 10 != 0) {
                    mm = (mm / 10) * 10 + 10
                }
                val hh = h + mm / 60
                mm %= 60
                if (hh >= 24) {
                    val hourStr = String.format("%02d", hh % 24)
                    val minuteStr = String.format("%02d", mm)
                    val timeStr = "明天 $hourStr:$minuteStr"
                    tv_time.text = timeStr
                    callOrderBody.ridingTimeShow = timeStr

                    set(Calendar.DAY_OF_MONTH, get(Calendar.DAY_OF_MONTH) + 1)
                    callOrderBody.ridingTime = "${DateUtils.formatTime(timeInMillis, "yyyy-MM-dd")} $hourStr:$minuteStr"
                } else {
                    val hourStr = String.format("%02d", hh)
                    val minuteStr = String.format("%02d", mm)
                    val timeStr = "今天 $hourStr:$minuteStr"
                    tv_time.text = timeStr
                    callOrderBody.ridingTimeShow = timeStr
                    callOrderBody.ridingTime = "${DateUtils.formatTime(timeInMillis, "yyyy-MM-dd")} $hourStr:$minuteStr"
                }
            } else {
                // For an immediate ride the display text is cleared and ridingTime uses DateUtils'
                // default format of the current time.
                callOrderBody.ridingTimeShow = ""
                callOrderBody.ridingTime = DateUtils.formatTime(timeInMillis)
            }

        }
    }

    /**
     * Request code 1 fills the destination and gives the body to the parent. Request code 0
     * replaces the start fields and notifies the parent with the start city.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1 && data != null) {
                val name = data.getStringExtra("name")
                val cityId = data.getStringExtra("cityId")
                val latLng = data.getParcelableExtra<LatLng>("latLng")
                callOrderBody.destAddress = name
                callOrderBody.destLat = latLng.latitude
                callOrderBody.destLon = latLng.longitude
                callOrderBody.destCityId = cityId
                if (parentFragment is MainFragment) (parentFragment as MainFragment).onEndAddressSelected(callOrderBody)
            } else if (requestCode == 0 && data != null) {
                val latLng = data.getParcelableExtra<LatLng>("latLng")
                startName = data.getStringExtra("name")
                startCity = data.getStringExtra("city")
                startCityId = data.getStringExtra("cityId")
                callOrderBody.depLat = latLng.latitude
                callOrderBody.depLon = latLng.longitude
                callOrderBody.depAddress = startName ?: ""
                callOrderBody.depCityId = startCityId ?: ""
                tv_start_address.text = startName
                if (parentFragment is MainFragment) (parentFragment as MainFragment).onStartAddressChange(startCity ?: "", startCityId ?: "", callOrderBody)
            }
        }
    }

    /**
     * The parent's map callback overwrites all start fields. It also sets depAdCode, which the
     * activity-result path does not set.
     */
    override fun onAddressChange(address: String, latLng: LatLng, cityName: String, cityId: String, adCode: String) {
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

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Unregisters before super so the parent stops calling into this fragment.
        if (parentFragment is MainFragment) (parentFragment as MainFragment).removeOnCameraChangeListener(this)
        super.onDestroy()
    }

}
