/*
 * Collects a taxi order's departure point, destination, booking mode, riding time and optionally
 * chosen car into one shared CallOrderBody, and passes it to the parent MainFragment when the
 * start or end address changes. Setup runs in onFirstVisibleToUser, which wires the click
 * listeners, registers this fragment as the parent's address listener, asks for location
 * permission and loads system settings. The address and car pickers report back through
 * onActivityResult with request codes 0 (start), 1 (destination) and 5 (car). The booking time
 * window comes from a server setting kept in time; while that is still -1, time actions fetch it
 * first through getSystemSet, whose type argument decides what runs after it arrives.
 */
package com.privevex.user.ui.taxi.trip

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.support.v4.view.ViewCompat
import android.util.TypedValue
import android.widget.Toast
import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.applyFlowableScheduler
import cn.kt.baselib.utils.applyScheduler
import cn.kt.baselib.utils.autoDispose
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.toTime
import cn.kt.baselib.utils.visible
import com.amap.api.maps.model.LatLng
import com.privevex.user.fragments.MainFragment
import com.privevex.user.models.AppSetting
import com.privevex.user.models.CallOrderBody
import com.privevex.user.models.CarInfo
import com.privevex.user.api.ApiUrls
import com.privevex.user.net.RespSubscriber
import com.privevex.user.ui.common.dialog.SelectTimeDialog
import com.privevex.user.ui.express_car.SelectAddressActivity
import com.privevex.user.ui.taxi.ChooseTaxiActivity
import com.privevex.user.utils.checkPermissionByOps
import com.tbruyelle.rxpermissions2.RxPermissions
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.fragment_taxi_address.*
import org.jetbrains.anko.dip
import org.jetbrains.anko.support.v4.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments
import java.util.ArrayList
import java.util.Calendar

class TaxiAddressFragment : BaseFragment(), MainFragment.OnAddressChangeListener {

    override fun onFirstVisibleToUser() {
        ViewCompat.setElevation(rl_content, requireActivity().dip(5).toFloat())
        // Switches between booking and ride-now mode; both branches clear driverId, so a car
        // chosen earlier never carries over into the other mode, and the car picker is shown only
        // for bookings.
        rg.setOnCheckedChangeListener { group, checkedId ->
            if (checkedId == R.id.rb_booking) {
                callOrderBody.driverId = ""
                tv_time.visible()
                tv_choose_car.visible()
                tv_choose_car.text = ""

                rb_booking.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
                rb_now.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                callOrderBody.isBooking = 1
                // A time of -1 means the setting has not arrived yet, so getSystemSet(1) loads it
                // and then calls getDefaultTime; in booking mode getDefaultTime clears the riding
                // time so the user has to pick one.
                if (time == -1) {
                    getSystemSet(1)
                } else {
                    getDefaultTime()
                }

            } else {
                callOrderBody.driverId = ""
                tv_time.gone()
                tv_choose_car.gone()

                rb_now.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
                rb_booking.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                callOrderBody.isBooking = 0
            }
        }
        tv_time.setOnClickListener {
            // Same pattern as above: type 2 makes the loaded setting open the time dialog.
            if (time == -1) {
                getSystemSet(2)
            } else {
                showTimeDialog()
            }
        }
        tv_choose_car.setOnClickListener {
            // Request code 5 is handled by the car branch of onActivityResult.
            startActivityForResult<ChooseTaxiActivity>(5)

        }
        tv_start_address.setOnClickListener {
            // A start address can only be chosen inside a known city; without one the parent is
            // asked to let the user pick an open city.
            if (startCityId.isNullOrEmpty()) {
                Toast.makeText(requireActivity(), "请选择已开通服务的城市", Toast.LENGTH_SHORT).show()
                (parentFragment as? MainFragment)?.chooseOpenCity()
            } else {
                // The start city is passed under the "endCityId"/"endCity" keys as they stand;
                // request code 0 matches the start branch of onActivityResult.
                startActivityForResult<SelectAddressActivity>(0, "endCityId" to startCityId, "endCity" to startCity)
            }
        }
        tv_end_address.setOnClickListener {
            // A booking needs a riding time before a destination is chosen, and getDefaultTime
            // leaves ridingTime empty in booking mode until the dialog sets it.
            if (callOrderBody.isBooking == 1 && callOrderBody.ridingTime == "") {
                Toast.makeText(requireActivity(), "请选择预约时间", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The start name is compared against placeholder texts, so a start that was never
            // really set blocks destination selection.
            if (startCityId.isNullOrEmpty() || startName == "请设置出发地点" || startName == "...") {
                Toast.makeText(requireActivity(), "请先选择出发地址", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            startActivityForResult<SelectAddressActivity>(1, "type" to 1, "endCityId" to startCityId, "endCity" to startCity)
        }

        (parentFragment as? MainFragment)?.addOnCameraChangeListener(this)
        checkPermission()

        // In ride-now mode this fills ridingTime with the current time; getSystemSet() with type 0
        // then only stores the booking window.
        if (callOrderBody.isBooking != 1) {
            getDefaultTime()
        }
        getSystemSet()
    }

    private var noLocationPermission: Boolean = false
    private fun checkPermission() {
        // requestEach emits one result for the permission; even when it is granted,
        // checkPermissionByOps must also return true, and a null context counts as denied.
        val disposable = RxPermissions(activity!!).requestEach(Manifest.permission.ACCESS_FINE_LOCATION)
                .applyScheduler().subscribe {
                    if (!it.granted) {
                        noLocationPermission = true
                        tv_start_address.setText("无定位权限，请设置出发地点")
                    } else {
                        if (context?.checkPermissionByOps(Manifest.permission.ACCESS_FINE_LOCATION) == true) {
                            noLocationPermission = false
                        } else {
                            noLocationPermission = true
                            tv_start_address.setText("无定位权限，请设置出发地点")
                        }

                    }
                }
        // Ties the permission subscription to this fragment's lifecycle.
        disposable.autoDispose(this)

    }

    override fun contentViewId(): Int {
        return R.layout.fragment_taxi_address
    }

    /**
     * One lazily created instance is mutated by every listener here and handed to the parent, so
     * the parent sees later changes made through the same object.
     */
    private val callOrderBody: CallOrderBody by lazy { CallOrderBody() }
    private var startName: String? = null
    private var startLatLng: LatLng? = null
    private var startCity: String? = ""
    /**
     * An empty city id blocks both address pickers until a city is set by the parent or a picker.
     */
    private var startCityId: String? = ""
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results other than RESULT_OK, or results without data, leave the order unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1 && data != null) {
                val address = data.getStringExtra("name")
                val cityId = data.getStringExtra("cityId")
                val latLng = data.getParcelableExtra<LatLng>("latLng")
                callOrderBody.destAddress = address
                callOrderBody.destLat = latLng.latitude
                callOrderBody.destLon = latLng.longitude
                // Fills only the destination fields and then tells the parent the end address was
                // picked.
                callOrderBody.destCityId = cityId
                (parentFragment as? MainFragment)?.onEndAddressSelected(callOrderBody)
            } else if (requestCode == 0 && data != null) {
                // Updates the local start fields and the order's departure fields together, then
                // notifies the parent with the new city.
                val latLng = data.getParcelableExtra<LatLng>("latLng")
                startName = data.getStringExtra("name")
                startCity = data.getStringExtra("city")
                startCityId = data.getStringExtra("cityId")
                callOrderBody.depLat = latLng.latitude
                callOrderBody.depLon = latLng.longitude
                callOrderBody.depAddress = startName ?: ""
                callOrderBody.depCityId = startCityId ?: ""
                tv_start_address.setText(startName)
                (parentFragment as? MainFragment)?.onStartAddressChange(startCity ?: "", startCityId ?: "", callOrderBody)

            } else if (requestCode == 5 && data != null) {
                // The plate number is only displayed; the order keeps the driver id, with null
                // turned into "".
                val carInfo = data.getSerializableExtra("data") as CarInfo
                tv_choose_car.setText(carInfo.vehicleNo)
                callOrderBody.driverId = carInfo.driverId ?: ""
            }
        }
    }

    /**
     * Called by MainFragment after registration in onFirstVisibleToUser; it overwrites any start
     * chosen earlier, and unlike the picker branch it also sets depAdCode.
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

    override fun onDestroy() {
        (parentFragment as? MainFragment)?.removeOnCameraChangeListener(this)
        super.onDestroy()
    }

    /**
     * Type 0 only stores the setting, 1 then calls getDefaultTime and 2 then opens the time
     * dialog. Only the tc_orderTypeTime entry is used; if it is missing, time stays -1 and neither
     * follow-up runs.
     */
    private fun getSystemSet(type: Int = 0) {
        ApiUrls.apiService.post("tc/userOrder/getSystemSet")
                .applyFlowableScheduler()
                .subscribe(object : RespSubscriber<ArrayList<AppSetting>>(this) {
                    override fun onSuccess(resp: ArrayList<AppSetting>?, msg: String?) {
                        resp?.forEach {
                            if (it.keyStr == "tc_orderTypeTime") {
                                var time = 0
                                try {
                                    time = Integer.parseInt(it.valueStr ?: "0")
                                } catch (e: Exception) {
                                    // a value that is not a number leaves the time at 0
                                }
                                this@TaxiAddressFragment.time = time
                                callOrderBody.bookingTimeSetting = this@TaxiAddressFragment.time
                                if (type == 1) {
                                    getDefaultTime()
                                } else if (type == 2) {
                                    showTimeDialog()
                                }
                            }
                        }

                    }

                    override fun showToast(): Boolean {
                        return false
                    }

                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                    }
                })
    }

    /**
     * -1 means not loaded yet; an unparsable server value is stored as 0, which still counts as
     * loaded.
     */
    private var time: Int = -1
    private fun getDefaultTime() {
        val calendar = Calendar.getInstance()
        var hour = Integer.parseInt(calendar.timeInMillis.toTime("HH"))
        var minute = Integer.parseInt(calendar.timeInMillis.toTime("mm"))
        // Booking mode clears the stored and shown time so the user must pick one; ride-now mode
        // stores the current time from toTime's default format and leaves the display text empty.
        if (callOrderBody.isBooking == 1) {
            callOrderBody.ridingTimeShow = ""
            callOrderBody.ridingTime = ""
            tv_time.text = ""
        } else {
            callOrderBody.ridingTimeShow = ""
            callOrderBody.ridingTime = calendar.timeInMillis.toTime()
        }


    }

    private fun showTimeDialog() {
        val selectTimeDialog = SelectTimeDialog()
        // The dialog gets the loaded booking window under "time".
        selectTimeDialog.withArguments("time" to time)
        selectTimeDialog.callback = { pos: Int, data: ArrayList<String>? ->
            if (data != null && data.isNotEmpty()) {
                tv_time.text = data[0]
                callOrderBody.ridingTimeShow = data[0]
                callOrderBody.ridingTime = data[1]
            }
        }
        selectTimeDialog.show(childFragmentManager, "std")
    }

    override fun useImmersionBar(): Boolean {
        return false
    }


}
