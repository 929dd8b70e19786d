// Stand-in for AMap's AMapLocation (com.amap.api location is not served here): a fix with its
// city and address, or an error code when there is none (errorCode 0 means a fix).
package com.amap.api.location;

import android.location.Location;

/**
 * A location fix or a failure: a fix stamps its coordinates with the current time and errorCode 0,
 * while a failure leaves the coordinates at zero and all four text fields empty.
 */
public class AMapLocation extends Location {
    public static final int LOCATION_SUCCESS = 0;
    public static final int ERROR_CODE_FAILURE_LOCATION = 4;
    public static final int ERROR_CODE_FAILURE_LOCATION_PERMISSION = 12;
    private final int errorCode;
    private final String errorInfo;
    private final String city, cityCode, adCode, address;

    AMapLocation(double latitude, double longitude, String city, String cityCode, String adCode, String address) {
        super("lbs");
        setLatitude(latitude);
        setLongitude(longitude);
        setTime(System.currentTimeMillis());
        this.errorCode = LOCATION_SUCCESS;
        this.errorInfo = "success";
        this.city = city;
        this.cityCode = cityCode;
        this.adCode = adCode;
        this.address = address;
    }

    AMapLocation(int errorCode, String errorInfo) {
        super("lbs");
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
        city = cityCode = adCode = address = "";
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public String getCity() {
        return city;
    }

    public String getCityCode() {
        return cityCode;
    }

    public String getAdCode() {
        return adCode;
    }

    public String getAddress() {
        return address;
    }
}
