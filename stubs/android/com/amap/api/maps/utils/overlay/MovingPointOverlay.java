// Stand-in for AMap's MovingPointOverlay (com.amap.api 3dmap is not served here): slides a marker
// along its points over the total duration, in steps on the main thread.
package com.amap.api.maps.utils.overlay;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import java.util.ArrayList;
import java.util.List;

public class MovingPointOverlay {
    private static final long STEP_MS = 50;
    private final Marker marker;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<LatLng> points = new ArrayList<>();
    private long durationMs = 10_000;
    private long startedAt;
    private final Runnable step = this::step;

    public MovingPointOverlay(AMap map, Marker marker) {
        this.marker = marker;
    }

    public void setPoints(List<LatLng> points) {
        stopMove();
        this.points.clear();
        this.points.addAll(points);
        if (!points.isEmpty()) marker.setPosition(points.get(0));
    }

    /** The time for the whole path, in seconds. */
    public void setTotalDuration(int seconds) {
        durationMs = seconds * 1000L;
    }

    public void startSmoothMove() {
        stopMove();
        if (points.size() < 2) return;
        startedAt = SystemClock.uptimeMillis();
        step();
    }

    public void stopMove() {
        handler.removeCallbacks(step);
    }

    private void step() {
        double f = durationMs <= 0 ? 1 : Math.min(1, (SystemClock.uptimeMillis() - startedAt) / (double) durationMs);
        marker.setPosition(pointAt(f));
        if (f < 1) handler.postDelayed(step, STEP_MS);
    }

    /** The point at fraction f of the path's length (lengths measured in degrees, fine at city scale). */
    private LatLng pointAt(double f) {
        double total = 0;
        for (int i = 1; i < points.size(); i++) total += length(points.get(i - 1), points.get(i));
        double left = f * total;
        for (int i = 1; i < points.size(); i++) {
            LatLng a = points.get(i - 1), b = points.get(i);
            double len = length(a, b);
            if (left <= len && len > 0) {
                double t = left / len;
                return new LatLng(a.latitude + (b.latitude - a.latitude) * t, a.longitude + (b.longitude - a.longitude) * t);
            }
            left -= len;
        }
        return points.get(points.size() - 1);
    }

    private static double length(LatLng a, LatLng b) {
        return Math.hypot(b.latitude - a.latitude, b.longitude - a.longitude);
    }
}
