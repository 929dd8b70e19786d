/*
 * Shows one taxi order on an AMap map and keeps the map in step with the order's state as trip
 * callbacks arrive. initData starts the map view with the bundle kept from onCreate, registers the
 * fragment with the application as location and driver-response listener, wires the buttons, then
 * draws the markers for the current state and inserts the bottom panel. Most trip callbacks
 * overwrite order.state and call updateMapForState, which redraws the departure and destination
 * pins and moves the camera. drawDriverPosition and drawDrivingRoute are public entry points that
 * add the car marker and route overlay. The MapView receives each fragment lifecycle call, and the
 * listeners are removed in onDestroy.
 */
package com.privevex.user.ui.taxi.trip

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.bindToLifecycle
import cn.kt.baselib.utils.hide
import cn.kt.baselib.utils.logD
import cn.kt.baselib.utils.show
import cn.map.amaplib.overlay.DrivingRouteOverlay
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.utils.overlay.MovingPointOverlay
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.route.DrivePath
import com.privevex.user.application.CApplication
import com.privevex.user.models.Order
import com.privevex.user.api.ApiUrls
import com.privevex.user.ui.common.listener.TripListener
import com.privevex.user.ui.taxi.TripSafeCenterActivity
import com.privevex.user.ui.taxi.fragments.TCTripBottomFragment as TripBottomFragment
import com.privevex.user.utils.checkPermissionByOps
import com.tbruyelle.rxpermissions2.RxPermissions
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.fragment_tc_trip_detail.*
import org.jetbrains.anko.dip
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.support.v4.withArguments

/**
 * Implements both listener interfaces so the application can push location fixes and trip events
 * straight into this fragment once initData registers it.
 */
open class TripDetailFragment : BaseFragment(), AMapLocationListener, TripListener {
    /**
     * Lazy because mMapView only exists after the layout is inflated; it is first read in
     * initData.
     */
    private val aMap by lazy { mMapView.map }
    /**
     * Cast to non-null Order, so a missing "data" argument throws on first access. Trip callbacks
     * mutate this object's state, and the same instance is handed to the bottom panel.
     */
    protected val order by lazy { arguments?.getSerializable("data") as Order }

    /**
     * Animates driverMarker between its previous and new position; stopped before each
     * replacement.
     */
    private var smoothMarker: MovingPointOverlay? = null
    private var driverMarker: Marker? = null
    private var destMarker: Marker? = null
    /**
     * Departure and destination pins are removed before being redrawn, so at most one of each is
     * on the map.
     */
    private var departMarker: Marker? = null
    /**
     * The route currently shown; replaced by drawDrivingRoute and cleared when the state becomes
     * 6.
     */
    private var drivingRouteOverlay: DrivingRouteOverlay? = null
    /**
     * Holds savedInstanceState until initData can pass it to mMapView.onCreate.
     */
    private var bundle: Bundle? = null

    override fun contentViewId(): Int {
        return R.layout.fragment_tc_trip_detail
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bundle = savedInstanceState
    }

    override fun initData() {
        // Must run before any other use of the map.
        mMapView.onCreate(bundle)
        (activity?.application as? CApplication)?.apply {
            addLocationListener(this@TripDetailFragment)
            addDriverResponseListener(this@TripDetailFragment)
            // State 2 skips live location; the my-location button then fits the route bounds
            // instead.
            if (order.state != 2) {
                startLocation2()
            }
        }
        aMap.uiSettings.isZoomControlsEnabled = false
        aMap.uiSettings.isRotateGesturesEnabled = false
        aMap.uiSettings.isTiltGesturesEnabled = false
        aMap.uiSettings.setZoomInByScreenCenter(true)
        aMap.uiSettings.setGestureScaleByMapCenter(true)

        // Starts centred on the last position stored in CApplication at zoom 15.
        val center = LatLng(CApplication.lat, CApplication.lng)
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 15f))
        tv_my_location.setOnClickListener {
            if (order.state != 2) {
                // Location restarts only when the runtime grant succeeds and the app-ops check
                // also reports the permission as allowed; otherwise a toast asks the user to
                // enable it.
                RxPermissions(activity!!).request(
                    Manifest.permission.ACCESS_FINE_LOCATION
                ).subscribe { allow ->
                    if (allow && context?.checkPermissionByOps(Manifest.permission.ACCESS_FINE_LOCATION) == true) {
                        (activity?.application as? CApplication)?.startLocation2()
                    } else {
                        Toast.makeText(
                            requireActivity(),
                            "请先开启定位权限",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }.bindToLifecycle(this)
            } else {
                fitMapBounds()
            }
        }
        tv_trip_alarm.setOnClickListener { }
        // Opens the safety centre with the order id (empty string when null) and mode 1 under
        // request code 17; onActivityResult only calls super.
        tv_trip_share.setOnClickListener {
            startActivityForResult(
                requireActivity().intentFor<TripSafeCenterActivity>(
                    "id" to (order.orderId ?: ""),
                    "mode" to 1
                ), 17
            )
        }
        // Markers for the current state are drawn before the bottom panel is attached.
        updateMapForState()
        showBottomFragment()
    }

    /**
     * State mapping: 2 shows both pins and fits them; 3, 4 and 5 show only the departure pin and
     * centre on it; 6 drops the route, adds the destination pin and fits both ends; 7 adds the
     * destination pin. Any other state, such as 8, only hides the buttons and removes the car
     * marker. For example, passengerInCar setting 6 leaves the departure pin in place, adds the
     * destination pin and animates to show both with 100dp padding.
     */
    private fun updateMapForState() {
        tv_trip_alarm.hide()
        tv_trip_share.hide()
        if (driverMarker != null) {
            driverMarker?.remove()
        }
        when (order.state) {
            2 -> {
                drawDepartureMarker()
                drawDestinationMarker()
                fitMapBounds()
            }
            3 -> {
                tv_trip_share.show()
                drawDepartureMarker()
                // Missing coordinates fall back to 0.0.
                aMap.moveCamera(
                    CameraUpdateFactory.newLatLng(
                        LatLng(
                            order.depLat ?: 0.0,
                            order.depLon ?: 0.0
                        )
                    )
                )
                destMarker?.remove()
            }
            4 -> {
                tv_trip_share.show()
                drawDepartureMarker()
                aMap.moveCamera(
                    CameraUpdateFactory.newLatLng(
                        LatLng(
                            order.depLat ?: 0.0,
                            order.depLon ?: 0.0
                        )
                    )
                )
                destMarker?.remove()
            }
            5 -> {
                tv_trip_share.show()
                drawDepartureMarker()
                aMap.moveCamera(
                    CameraUpdateFactory.newLatLng(
                        LatLng(
                            order.depLat ?: 0.0,
                            order.depLon ?: 0.0
                        )
                    )
                )
                destMarker?.remove()
            }
            6 -> {
                tv_trip_share.show()
                drivingRouteOverlay?.removeFromMap()
                // Nulled so a later drawDrivingRoute has no old overlay to remove.
                drivingRouteOverlay = null
                drawDestinationMarker()
                fitMapBounds()
            }
            7 -> {
                tv_trip_share.show()
                drawDestinationMarker()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()
        mMapView.onResume()
    }

    /**
     * Inflates the shared pin layout with the departure address; anchor (0.5, 0.9) puts the point
     * near the pin's bottom on the coordinate, and z-index 7 keeps it under the destination pin at
     * 8.
     */
    private fun drawDepartureMarker() {
        departMarker?.remove()
        val markerOptions = MarkerOptions()
        val pinView: View = layoutInflater.inflate(R.layout.view_map_pin, null)
        val tvContent = pinView.findViewById<TextView>(R.id.tv_content)
        tvContent.text = order.depAddress
        markerOptions.icon(BitmapDescriptorFactory.fromView(pinView))
        markerOptions.position(LatLng(order.depLat ?: 0.0, order.depLon ?: 0.0))
        markerOptions.anchor(0.5f, 0.9f)
        departMarker = aMap.addMarker(markerOptions)
        departMarker?.zIndex = 7f
    }

    private fun drawDestinationMarker() {
        destMarker?.remove()
        val markerOptions = MarkerOptions()
        val pinView: View = layoutInflater.inflate(R.layout.view_map_pin, null)
        val tvContent = pinView.findViewById<TextView>(R.id.tv_content)
        val ivLoc = pinView.findViewById<ImageView>(R.id.imageView)
        // Only the destination swaps in the end-pin image; the departure pin keeps the layout's
        // default image.
        ivLoc.setImageResource(R.mipmap.pin_end)
        tvContent.text = order.destAddress
        markerOptions.icon(BitmapDescriptorFactory.fromView(pinView))
        markerOptions.position(LatLng(order.destLat ?: 0.0, order.destLon ?: 0.0))
        markerOptions.anchor(0.5f, 0.9f)
        destMarker = aMap.addMarker(markerOptions)
        destMarker?.zIndex = 8f
    }

    /**
     * Builds bounds from the two order endpoints, so an endpoint with missing coordinates pulls
     * 0.0, 0.0 into the bounds.
     */
    private fun fitMapBounds() {
        val boundsBuilder = LatLngBounds.Builder()
        boundsBuilder.include(LatLng(order.depLat ?: 0.0, order.depLon ?: 0.0))
        boundsBuilder.include(LatLng(order.destLat ?: 0.0, order.destLon ?: 0.0))
        val latlngBounds: LatLngBounds = boundsBuilder.build()
        // 100dp is converted to pixels as the padding around the bounds.
        aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latlngBounds, requireActivity().dip(100)))
    }

    /** The trip panel under the map (the express and designated-driver maps show theirs). */
    protected open fun bottomPanel(): android.support.v4.app.Fragment = TripBottomFragment()

    /**
     * Replaces whatever sits in fl_bottom under tag "bottom", so each call installs a fresh panel
     * carrying the same order object.
     */
    private fun showBottomFragment() {
        val bottomFragment = bottomPanel()
        bottomFragment.withArguments("data" to order)
        bottomFragment.setUserVisibleHint(true)
        childFragmentManager.beginTransaction().replace(R.id.fl_bottom, bottomFragment, "bottom")
            .commit()
    }

    /**
     * The new overlay is added before the old one is removed, so the map is never left without a
     * route; node icons and the multicolour line are turned off.
     */
    fun drawDrivingRoute(path: DrivePath, startPoint: LatLonPoint, endPoint: LatLonPoint) {
        val routeOverlay = DrivingRouteOverlay(
            context,
            aMap, path, startPoint, endPoint
        )
        routeOverlay.setNodeIconVisibility(false)
        routeOverlay.setColorfulLine(false)
        routeOverlay.addToMap()
        drivingRouteOverlay?.removeFromMap()
        drivingRouteOverlay = routeOverlay
    }

    /**
     * Each fix replaces the car marker. On the first call there is no previous marker, so the car
     * simply appears at latLng. Later calls collect [old position, new position]. For example,
     * with the car at A and a fix at B, the points are [A, B], a new marker is added at B, and
     * MovingPointOverlay moves it from A to B over a total duration of 2.
     */
    fun drawDriverPosition(latLng: LatLng) {
        logD("-----drawDriverLocation-->$latLng")
        val points = arrayListOf<LatLng>()

        driverMarker?.let {
            points.add(it.position)
        }
        points.add(latLng)
        if (smoothMarker != null) {
            smoothMarker?.stopMove()
        }
        if (driverMarker != null) {
            driverMarker?.destroy()
        }
        val markerOptions = MarkerOptions()
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.replace_car_icon))
        markerOptions.position(latLng)
        markerOptions.anchor(0.5f, 0.5f)
        driverMarker = aMap.addMarker(markerOptions)
        driverMarker?.isClickable = false

        // Only during state 7 does the camera follow the car; onLocationChanged stops recentring
        // in that state.
        if (order.state == 7) {
            aMap.animateCamera(
                CameraUpdateFactory.changeLatLng(latLng)
            )
        }

        // Animate the car from its previous position to the new one
        if (points.size > 1) {
            smoothMarker =
                MovingPointOverlay(aMap, driverMarker)
            smoothMarker?.setPoints(points)
            smoothMarker?.setTotalDuration(2)
            smoothMarker?.startSmoothMove()
        }
    }

    override fun onDriverResponse(orderId: String) {
        // Redraws only when the state actually changes, unlike the later callbacks, which redraw
        // on every call.
        if (order.state != 3) {
            order.state = 3
            updateMapForState()
        }
    }

    override fun onGoStartAddress(orderId: String) {
        if (order.state != 4) {
            order.state = 4
            updateMapForState()
        }
    }

    /**
     * Redraws even if the state was already 5, so repeated events rebuild the departure pin.
     */
    override fun onArriveStartAddress(orderId: String) {
        if (order.state != 5) {
            order.state = 5
        }
        updateMapForState()
    }

    override fun passengerInCar(orderId: String) {
        if (order.state != 6) {
            order.state = 6
        }
        updateMapForState()
    }

    override fun startTrip(orderId: String) {
        if (order.state != 7) {
            order.state = 7
        }
        updateMapForState()
    }

    /**
     * State 8 has no branch in updateMapForState, so only the buttons and the car marker are
     * cleared.
     */
    override fun finishTrip(orderId: String) {
        if (order.state != 8) {
            order.state = 8
        }
        updateMapForState()
    }

    override fun orderCanceled(orderId: String, state: Int) {
    }

    override fun changeTrip(orderId: String) {

    }

    private fun sendAlarmCall() {
        showLoadingDialog()
        ApiUrls.apiService.post(
            url = "alarm/call",
            params = mapOf(
                "orderId" to (order.orderId ?: ""),
                "lat" to CApplication.lat.toString(),
                "lon" to CApplication.lng.toString(),
                "moduleId" to "3",
                "currentLocation" to CApplication.currentLocation
            )
        ).applySchedulers()
            .subscribe(AlarmCallSubscriber(true, this, this, this))
    }

    override fun onPause() {
        super.onPause()
        mMapView.onPause()
    }

    /**
     * The map is destroyed while the view is still attached, before the base class tears the view
     * down.
     */
    override fun onDestroyView() {
        mMapView.onDestroy()
        super.onDestroyView()
    }

    /**
     * Removes the listeners registered in initData.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (activity?.application is CApplication) {
            (activity?.application as CApplication).apply {
                removeDriverResponseListener(this@TripDetailFragment)
                removeLocationListener(this@TripDetailFragment)
            }
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mMapView.onLowMemory()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Map state goes into the same bundle that onCreate later stores for mMapView.onCreate.
        mMapView.onSaveInstanceState(outState)
    }

    /**
     * Recentres on every fix except during state 7; a null location yields 0.0, 0.0.
     */
    override fun onLocationChanged(location: AMapLocation?) {
        if (order.state != 7) {
            aMap.moveCamera(
                CameraUpdateFactory.changeLatLng(
                    LatLng(
                        location?.latitude ?: 0.0,
                        location?.longitude ?: 0.0
                    )
                )
            )
        }
    }
}
