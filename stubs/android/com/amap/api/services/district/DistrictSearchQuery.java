// Stand-in for AMap's DistrictSearchQuery (com.amap.api search is not served here): the district
// keyword.
package com.amap.api.services.district;

public class DistrictSearchQuery {
    private String keywords;

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }
}
