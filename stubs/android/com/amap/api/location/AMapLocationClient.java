// Stand-in for AMap's AMapLocationClient (com.amap.api location is not served here: it needs the
// device and AMap's servers). The position comes from a setting: setMockLocation(...) or, when that
// is not set, the system properties amap.lat, amap.lon, amap.city, amap.cityCode, amap.adCode and
// amap.address. Fixes are delivered on the main thread: once, or every interval until stopLocation
// (a fix every 2 s by default). With no position set, or without the location permission, the
// listener gets an error (errorCode != 0).
package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
    private static volatile AMapLocation mock;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable deliver = this::deliver;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private boolean started;

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Sets the position every client reports from now on; null city/codes/address read as "". */
    public static void setMockLocation(double lat, double lon, String city, String cityCode, String adCode, String address) {
        mock = new AMapLocation(lat, lon, nn(city), nn(cityCode), nn(adCode), nn(address));
    }

    /** Forgets the position set by setMockLocation: the system properties apply again. */
    public static void clearMockLocation() {
        mock = null;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        started = true;
        handler.removeCallbacks(deliver);
        handler.post(deliver);
    }

    public void stopLocation() {
        started = false;
        handler.removeCallbacks(deliver);
    }

    public boolean isStarted() {
        return started;
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private void deliver() {
        if (!started) return;
        if (option.onceLocation) started = false;
        else handler.postDelayed(deliver, option.interval);
        if (listener != null) listener.onLocationChanged(currentFix());
    }

    private AMapLocation currentFix() {
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return new AMapLocation(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION, "no location permission");
        }
        AMapLocation m = mock;
        if (m != null) return new AMapLocation(m.getLatitude(), m.getLongitude(), m.getCity(), m.getCityCode(), m.getAdCode(), m.getAddress());
        String lat = System.getProperty("amap.lat"), lon = System.getProperty("amap.lon");
        if (lat == null || lon == null) return new AMapLocation(AMapLocation.ERROR_CODE_FAILURE_LOCATION, "no position set");
        return new AMapLocation(Double.parseDouble(lat), Double.parseDouble(lon), System.getProperty("amap.city", ""),
                System.getProperty("amap.cityCode", ""), System.getProperty("amap.adCode", ""), System.getProperty("amap.address", ""));
    }

    private static String nn(String s) {
        return s == null ? "" : s;
    }
}
