// Stand-in for AMap's map controller (com.amap.api 3dmap is not served here: it renders with native
// GL). Nothing is drawn; the map keeps its markers, lines and camera, and camera moves are reported
// to the OnCameraChangeListener at once.
package com.amap.api.maps;

import android.util.DisplayMetrics;
import android.view.View;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.CustomMapStyleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.List;

public final class AMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    private static final float MIN_ZOOM = 3f, MAX_ZOOM = 20f;
    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    /** AMap's own starting view: the centre of Beijing. */
    private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10f);
    private OnCameraChangeListener cameraListener;
    private CustomMapStyleOptions style;

    AMap(View view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        LatLng target = update.target != null ? update.target : camera.target;
        float zoom = Float.isNaN(update.zoom) ? camera.zoom : update.zoom;
        if (update.bounds != null) {
            LatLngBounds b = update.bounds;
            target = new LatLng((b.southwest.latitude + b.northeast.latitude) / 2, (b.southwest.longitude + b.northeast.longitude) / 2);
            zoom = fitZoom(b, update.padding);
        }
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        if (target.equals(camera.target) && zoom == camera.zoom) return;
        camera = new CameraPosition(target, zoom);
        if (cameraListener != null) {
            cameraListener.onCameraChange(camera);
            cameraListener.onCameraChangeFinish(camera);
        }
    }

    /** Moves at once: there is no animation to watch. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** The largest zoom at which the box fits the view (256-pixel tiles, Web Mercator); the screen's size before layout. */
    private float fitZoom(LatLngBounds b, int padding) {
        DisplayMetrics screen = view.getResources().getDisplayMetrics();
        int vw = view.getWidth() > 0 ? view.getWidth() : screen.widthPixels, vh = view.getHeight() > 0 ? view.getHeight() : screen.heightPixels;
        double w = Math.max(1, vw - 2 * padding), h = Math.max(1, vh - 2 * padding);
        double lngFraction = (b.northeast.longitude - b.southwest.longitude) / 360;
        double latFraction = (mercatorY(b.northeast.latitude) - mercatorY(b.southwest.latitude)) / (2 * Math.PI);
        double zoom = Math.min(log2(w / 256 / lngFraction), log2(h / 256 / latFraction));
        return Double.isInfinite(zoom) || Double.isNaN(zoom) ? MAX_ZOOM : (float) zoom;
    }

    private static double mercatorY(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }

    public void setCustomMapStyle(CustomMapStyleOptions options) {
        style = options;
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options, markers);
    }

    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline(options, polylines);
    }

    /** The markers on the map, bottom first. */
    public List<Marker> getMapScreenMarkers() {
        return new ArrayList<>(markers);
    }

    /** Stand-in only: the lines on the map (the real map draws them and offers no list). */
    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public void clear() {
        markers.clear();
        polylines.clear();
    }
}
