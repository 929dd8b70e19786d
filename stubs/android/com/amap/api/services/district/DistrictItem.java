// Stand-in for AMap's DistrictItem (com.amap.api search is not served here): a found district.
package com.amap.api.services.district;

import com.amap.api.services.core.LatLonPoint;

public class DistrictItem {
    private final LatLonPoint center;

    DistrictItem(LatLonPoint center) {
        this.center = center;
    }

    public LatLonPoint getCenter() {
        return center;
    }
}
