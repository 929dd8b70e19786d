/*
 * Lets the user pick a location on an AMap view and return it to the caller. A single pin marker
 * follows the camera centre while the map moves. When movement stops, a POI search runs within
 * 1000 m of the centre, and the first POI's title becomes the address. On start, a one-shot
 * location fix from the application centres the map. lastLatLng and address are written by both
 * the location callback and the search callback, and are read when the right title button returns
 * them as latitude, longitude and address extras.
 */
package com.privevex.user.ui

import android.app.Activity
import android.os.Bundle
import android.widget.Toast
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.autoDispose
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.ioScheduler
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.poisearch.PoiSearch
import com.privevex.user.application.CApplication
import com.yqtravel.user.R
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_chat_map.*

class ChatMapActivity : TitleActivity(), AMapLocationListener {

    // Lazy so the map is read only after setContentView has inflated mMapView.
    private val aMap by lazy { mMapView.map }

    private var lastLatLng: LatLng? = null
    // Blocks repeat requests from tv_location while a fix is pending; onLocationChanged clears it.
    private var isLocating: Boolean = false
    private var pinMarker: Marker? = null
    private var address: String = ""
    // Handle of the running POI search; getPoi disposes it first, so an older, slower result
    // cannot overwrite a newer centre's address.
    private var searchDis: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_map)
        title = ""
        tv_right.text = ""

        tv_right.setOnClickListener {
            // lastLatLng is only set by a successful fix or a finished POI search, so confirming
            // earlier just shows a toast.
            if (lastLatLng == null) {
                Toast.makeText(this, "未获取到有效位置信息", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The extras go on the activity's own launch intent, which is then handed back as the
            // result.
            intent.putExtra("latitude", lastLatLng?.latitude)
            intent.putExtra("longitude", lastLatLng?.longitude)
            intent.putExtra("address", address)

            setResult(Activity.RESULT_OK, intent)
            finish()
        }
        mMapView.onCreate(savedInstanceState)
        aMap.uiSettings.setZoomControlsEnabled(false)
        aMap.uiSettings.isRotateGesturesEnabled = false
        aMap.uiSettings.isTiltGesturesEnabled = false
        // Keeping zoom anchored at the screen centre keeps the camera target under the pin, so
        // zooming does not change the picked point.
        aMap.uiSettings.setZoomInByScreenCenter(true)
        aMap.uiSettings.isGestureScaleByMapCenter = true
        aMap.moveCamera(CameraUpdateFactory.zoomTo(15f))
        aMap.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
            override fun onCameraChange(position: CameraPosition?) {
                // Fires repeatedly during a drag, so it only moves the pin; the network search
                // waits for onCameraChangeFinish.
                position?.target?.let { drawPin(it) }
            }

            override fun onCameraChangeFinish(position: CameraPosition?) {
                position?.target?.let {
                    getPoi(it)
                }
            }

        })
        tv_location.setOnClickListener {
            if (isLocating) {
                return@setOnClickListener
            }
            val application = application
            if (application is CApplication) {
                application.startLocation2()
                application.addLocationListener(this)
            }
        }
        showLoading("")
        isLocating = true
        if (application is CApplication) {
            (application as CApplication).startLocation2()
            (application as CApplication).addLocationListener(this)
        }
    }

    // Reuses one marker: the first call creates it, and later calls only move it.
    private fun drawPin(target: LatLng) {
        pinMarker?.apply {
            position = target
        } ?: run {
            pinMarker = aMap.addMarker(MarkerOptions().apply {
                icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_pin))
                position(target)
            })
        }
        pinMarker?.setClickable(false)
    }

    override fun onLocationChanged(location: AMapLocation?) {
        isLocating = false
        dismissLoading()
        (application as CApplication).removeLocationListener(this)
        // An errorCode of 0 is AMap's success code; on failure the pin, address and camera stay as
        // they were.
        if (location != null && 0 == location.errorCode) {
            val latLng = LatLng(location.latitude, location.longitude)
            address = location.address
            lastLatLng = latLng
            tv_address.text = location.address
            drawPin(latLng)
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f))
        }
    }

    private fun getPoi(location: LatLng) {
        // 重置 query 获取新的结果
        searchDis?.apply {
            if (!isDisposed) {
                dispose()
            }
        }
        // The keyword and type are empty, so the search is limited only by the 1000 m circle
        // around the given point.
        val query = PoiSearch.Query("", "")
        val poiSearch = PoiSearch(this, query)
        poiSearch.bound =
            PoiSearch.SearchBound(LatLonPoint(location.latitude, location.longitude), 1000)
        searchDis = Flowable.just(query).ioScheduler()
            .flatMap(PoiQueryMapper(poiSearch))
            .defaultScheduler()
            .subscribe { poiResult ->
                val pois = poiResult.pois
                // An empty or null POI list gives an empty address, but lastLatLng is still set to
                // the searched point.
                address = if (pois.isNullOrEmpty()) {
                    ""
                } else {
                    "${pois[0].title}"
                }
                lastLatLng = location
                tv_address.text = address
            }
        searchDis?.autoDispose(this)
    }

    override fun onResume() {
        super.onResume()
        // MapView needs each activity lifecycle event forwarded to it, as here and in the
        // overrides below.
        mMapView.onResume()
    }


    override fun onPause() {
        super.onPause()
        mMapView.onPause()
    }


    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        mMapView.onSaveInstanceState(outState)
    }


    override fun onDestroy() {
        (application as? CApplication)?.removeLocationListener(this)
        super.onDestroy()
        mMapView.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mMapView.onLowMemory()
    }
}
