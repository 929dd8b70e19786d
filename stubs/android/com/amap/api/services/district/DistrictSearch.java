// Stand-in for AMap's DistrictSearch (com.amap.api search is not served here): finds the city named
// by the keyword in the stand-in's place list (com/amap/api/services/core/places.json).
package com.amap.api.services.district;

import android.content.Context;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.Places;
import java.util.ArrayList;

public class DistrictSearch {
    private DistrictSearchQuery query;

    public DistrictSearch(Context context) {
    }

    public DistrictSearchQuery getQuery() {
        return query;
    }

    public void setQuery(DistrictSearchQuery query) {
        this.query = query;
    }

    /** Blocking, like the real call; an unknown keyword gives an empty district list. */
    public DistrictResult searchDistrict() {
        ArrayList<DistrictItem> found = new ArrayList<>();
        Places.City c = Places.city(query == null ? null : query.getKeywords());
        if (c != null) found.add(new DistrictItem(new LatLonPoint(c.lat, c.lon)));
        return new DistrictResult(found);
    }
}
