/*
 * Shows one shared location: the address text from the extras and, when a latLng extra is present,
 * a pin at that point with the camera at zoom 16. A lifecycle observer drives the MapView's
 * resume, pause and destroy calls instead of overridden callbacks.
 */
package com.privevex.user.ui

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.OnLifecycleEvent
import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.activity_view_chat_map.*

/** A location received in the chat (extras "latLng", "address"), shown read-only on the map. */
class ViewChatMapActivity : TitleActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_chat_map)
        setTitle(R.string.str_location)
        // The MapView needs onCreate with the saved state before its map is used below.
        mMapView.onCreate(savedInstanceState)
        // the map follows the screen; the camera comes from the extras again after a restart
        lifecycle.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_RESUME) fun resume() = mMapView.onResume()
            @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE) fun pause() = mMapView.onPause()
            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY) fun destroy() = mMapView.onDestroy()
        })
        tv_address.text = intent.getStringExtra("address")
        // Without latLng only the address is shown, on a map left at its default camera.
        val latLng = intent.getParcelableExtra<LatLng>("latLng") ?: return
        mMapView.map.addMarker(MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_pin)).position(latLng))
        // Fixed zoom 16; moveCamera jumps there without animation.
        mMapView.map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16f))
    }
}
