// Stand-in for AMap's Tip (com.amap.api search is not served here): a place suggested for a typed
// keyword. Plain fields, so the app can store it with Gson.
package com.amap.api.services.help;

import com.amap.api.services.core.LatLonPoint;

public class Tip {
    private String poiID;
    private String name;
    private String district;
    private String address;
    private LatLonPoint point;

    Tip(String poiID, String name, String district, String address, LatLonPoint point) {
        this.poiID = poiID;
        this.name = name;
        this.district = district;
        this.address = address;
        this.point = point;
    }

    public String getPoiID() {
        return poiID;
    }

    public String getName() {
        return name;
    }

    /** City and district, e.g. "北京市东城区". */
    public String getDistrict() {
        return district;
    }

    public String getAddress() {
        return address;
    }

    public LatLonPoint getPoint() {
        return point;
    }
}
