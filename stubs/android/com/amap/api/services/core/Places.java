// Part of the stand-in for AMap's search services (com.amap.api search is not served here: it asks
// AMap's servers). The services look places up in a small list shipped beside this class,
// places.json: a few cities, each with its codes, centre and named places.
package com.amap.api.services.core;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Places {
    public static final class City {
        public String name, citycode, adcode;
        public double lat, lon;
        public List<Place> places = new ArrayList<>();
    }

    public static final class Place {
        public String id, name, district, address;
        public double lat, lon;
    }

    private static List<City> cities;

    private Places() {
    }

    public static synchronized List<City> cities() {
        if (cities == null) {
            try (Reader r = new InputStreamReader(Places.class.getResourceAsStream("places.json"), StandardCharsets.UTF_8)) {
                cities = new Gson().fromJson(r, new TypeToken<List<City>>() {}.getType());
            } catch (Exception e) {
                throw new IllegalStateException("places.json is not on the class path", e);
            }
        }
        return cities;
    }

    /** The city named by key: a name either way round ("北京" or "北京市"), a city code or an ad code. */
    public static City city(String key) {
        if (key == null || key.isEmpty()) return null;
        for (City c : cities()) {
            if (key.equals(c.citycode) || key.equals(c.adcode) || c.name.contains(key) || key.contains(c.name)) return c;
        }
        return null;
    }

    /** Great-circle distance in metres. */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    public static double distance(LatLonPoint a, LatLonPoint b) {
        return distance(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude());
    }
}
