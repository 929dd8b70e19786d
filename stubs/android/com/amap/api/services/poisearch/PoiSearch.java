// Stand-in for AMap's PoiSearch (com.amap.api search is not served here: it asks AMap's servers).
// Searches the stand-in's place list (com/amap/api/services/core/places.json): with a bound, the
// places within its radius, nearest first; otherwise the query's city (or every city). A keyword
// must occur in the name or address. The category codes are accepted but the list has none.
package com.amap.api.services.poisearch;

import android.content.Context;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.Places;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PoiSearch {
    public static class Query {
        final String keyword;
        final String city;
        private int pageSize = 20;

        public Query(String keyword, String category) {
            this(keyword, category, "");
        }

        public Query(String keyword, String category, String city) {
            this.keyword = keyword == null ? "" : keyword.trim();
            this.city = city;
        }

        public int getPageSize() {
            return pageSize;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }
    }

    public static class SearchBound {
        final LatLonPoint center;
        final int radius;

        /** A circle of radius metres around center. */
        public SearchBound(LatLonPoint center, int radius) {
            this.center = center;
            this.radius = radius;
        }
    }

    private Query query;
    private SearchBound bound;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public Query getQuery() {
        return query;
    }

    public void setQuery(Query query) {
        this.query = query;
    }

    public SearchBound getBound() {
        return bound;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    /** Blocking, like the real call. */
    public PoiResult searchPOI() {
        ArrayList<PoiItem> found = new ArrayList<>();
        Places.City own = bound == null ? Places.city(query.city) : null;
        for (Places.City c : Places.cities()) {
            if (own != null && c != own) continue;
            for (Places.Place p : c.places) {
                if (!query.keyword.isEmpty() && !p.name.contains(query.keyword) && !p.address.contains(query.keyword)) continue;
                int d = -1;
                if (bound != null) {
                    d = (int) Math.round(Places.distance(bound.center, new LatLonPoint(p.lat, p.lon)));
                    if (d > bound.radius) continue;
                }
                found.add(new PoiItem(p.name, c.name, d));
            }
        }
        if (bound != null) Collections.sort(found, Comparator.comparingInt(PoiItem::getDistance));
        while (found.size() > query.getPageSize()) found.remove(found.size() - 1);
        return new PoiResult(found);
    }
}
