// Stand-in for AMap's Inputtips (com.amap.api search is not served here): suggests places whose
// name or address holds the keyword, from the stand-in's place list
// (com/amap/api/services/core/places.json); the query's city comes first, or alone with cityLimit.
package com.amap.api.services.help;

import android.content.Context;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.Places;
import java.util.ArrayList;
import java.util.List;

public class Inputtips {
    private final InputtipsQuery query;

    public Inputtips(Context context, InputtipsQuery query) {
        this.query = query;
    }

    /** Blocking, like the real call. */
    public List<Tip> requestInputtips() {
        List<Tip> tips = new ArrayList<>();
        String key = query.keyword == null ? "" : query.keyword.trim();
        if (key.isEmpty()) return tips;
        Places.City own = Places.city(query.city);
        List<Places.City> cities = new ArrayList<>();
        if (own != null) cities.add(own);
        if (!query.getCityLimit()) {
            for (Places.City c : Places.cities()) if (c != own) cities.add(c);
        }
        for (Places.City c : cities) {
            for (Places.Place p : c.places) {
                if (p.name.contains(key) || p.address.contains(key)) {
                    tips.add(new Tip(p.id, p.name, c.name + p.district, p.address, new LatLonPoint(p.lat, p.lon)));
                }
            }
        }
        return tips;
    }
}
