// Stand-in for AMap's PoiItem (com.amap.api search is not served here): a found place.
package com.amap.api.services.poisearch;

public class PoiItem {
    private final String title;
    private final String cityName;
    private final int distance;

    PoiItem(String title, String cityName, int distance) {
        this.title = title;
        this.cityName = cityName;
        this.distance = distance;
    }

    public String getTitle() {
        return title;
    }

    public String getCityName() {
        return cityName;
    }

    /** Metres from the search bound's centre; -1 for a search without a bound. */
    public int getDistance() {
        return distance;
    }
}
