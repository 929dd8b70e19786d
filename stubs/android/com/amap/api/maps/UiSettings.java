// Stand-in for AMap's UiSettings (com.amap.api 3dmap is not served here): the map's control and
// gesture switches (kept; the stand-in map has no gestures).
package com.amap.api.maps;

/**
 * Holds the map's control and gesture switches as plain flags that nothing reads back into
 * drawing. Zoom controls, rotate and tilt start on, and both centre-scaling switches start off.
 */
public final class UiSettings {
    private boolean zoomControlsEnabled = true;
    private boolean rotateGesturesEnabled = true;
    private boolean tiltGesturesEnabled = true;
    private boolean zoomInByScreenCenter;
    private boolean gestureScaleByMapCenter;

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public boolean isRotateGesturesEnabled() {
        return rotateGesturesEnabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public boolean isTiltGesturesEnabled() {
        return tiltGesturesEnabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGesturesEnabled = enabled;
    }

    public void setZoomInByScreenCenter(boolean byCenter) {
        zoomInByScreenCenter = byCenter;
    }

    public boolean isGestureScaleByMapCenter() {
        return gestureScaleByMapCenter;
    }

    public void setGestureScaleByMapCenter(boolean byCenter) {
        gestureScaleByMapCenter = byCenter;
    }
}
