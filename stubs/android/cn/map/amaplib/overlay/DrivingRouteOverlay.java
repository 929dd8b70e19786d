// Stand-in for the company map module's DrivingRouteOverlay (cn.map.amaplib, not public): draws a
// drive route on the AMap stand-in as one line from start to end, and frames it.
package cn.map.amaplib.overlay;

import android.content.Context;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;
import java.util.Arrays;

public class DrivingRouteOverlay {
    private final AMap map;
    private final LatLng start, end;
    private Polyline line;
    private boolean nodeIconVisible = true;
    private boolean colorfulLine = true;

    public DrivingRouteOverlay(Context context, AMap map, DrivePath path, LatLonPoint start, LatLonPoint end) {
        this.map = map;
        this.start = new LatLng(start.getLatitude(), start.getLongitude());
        this.end = new LatLng(end.getLatitude(), end.getLongitude());
    }

    /** Node icons mark the route's turns; the straight stand-in route has none to show. */
    public void setNodeIconVisibility(boolean visible) {
        nodeIconVisible = visible;
    }

    /** Traffic colours; the stand-in has no traffic data, so the line keeps one colour. */
    public void setIsColorfulline(boolean colorful) {
        colorfulLine = colorful;
    }

    public void setColorfulLine(boolean colorful) {
        setIsColorfulline(colorful);
    }

    public void addToMap() {
        removeFromMap();
        line = map.addPolyline(new PolylineOptions().addAll(Arrays.asList(start, end)));
    }

    public void removeFromMap() {
        if (line != null) line.remove();
        line = null;
    }

    public void clear() {
        removeFromMap();
    }

    /** Moves the camera so the whole route shows, padding pixels in from the map's edges. */
    public void zoomToSpan(int padding) {
        LatLngBounds bounds = new LatLngBounds.Builder().include(start).include(end).build();
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
    }
}
