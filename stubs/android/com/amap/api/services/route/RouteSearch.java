// Stand-in for AMap's RouteSearch (com.amap.api search is not served here: it asks AMap's servers).
// A drive route is the straight line between the two points: its great-circle length in metres and
// the time at an assumed city speed of 30 km/h. Mode, waypoints and avoid areas are accepted and
// not used.
package com.amap.api.services.route;

import android.content.Context;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.Places;
import java.util.Collections;
import java.util.List;

public class RouteSearch {
    private static final double CITY_SPEED_M_PER_S = 30 / 3.6;

    public static class FromAndTo {
        final LatLonPoint from;
        final LatLonPoint to;

        public FromAndTo(LatLonPoint from, LatLonPoint to) {
            this.from = from;
            this.to = to;
        }
    }

    public static class DriveRouteQuery {
        final FromAndTo fromAndTo;

        public DriveRouteQuery(FromAndTo fromAndTo, int mode, List<LatLonPoint> passedByPoints,
                               List<List<LatLonPoint>> avoidPolygons, String avoidRoad) {
            this.fromAndTo = fromAndTo;
        }
    }

    public RouteSearch(Context context) {
    }

    /** Blocking, like the real call. */
    public DriveRouteResult calculateDriveRoute(DriveRouteQuery query) {
        double metres = Places.distance(query.fromAndTo.from, query.fromAndTo.to);
        DrivePath path = new DrivePath((float) metres, Math.round(metres / CITY_SPEED_M_PER_S));
        return new DriveRouteResult(Collections.singletonList(path));
    }
}
