// Stand-in for AMap's MapView (com.amap.api 3dmap is not served here: it renders with native GL):
// a plain FrameLayout holding the AMap controller, which draws nothing. The camera survives
// onSaveInstanceState/onCreate.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import com.amap.api.maps.model.LatLng;

public class MapView extends FrameLayout {
    private static final String CAMERA_KEY = "amap.camera";
    private final AMap map = new AMap(this);

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AMap getMap() {
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
        double[] c = savedInstanceState == null ? null : savedInstanceState.getDoubleArray(CAMERA_KEY);
        if (c != null) map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(c[0], c[1]), (float) c[2]));
    }

    public void onSaveInstanceState(Bundle outState) {
        if (outState == null) return;
        LatLng t = map.getCameraPosition().target;
        outState.putDoubleArray(CAMERA_KEY, new double[]{t.latitude, t.longitude, map.getCameraPosition().zoom});
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        map.setOnCameraChangeListener(null);
        map.clear();
    }
}
