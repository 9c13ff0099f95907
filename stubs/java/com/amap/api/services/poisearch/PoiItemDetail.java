/*
 * Stand-in for the AMap search SDK (com.amap.api.services). The served com.amap.api:search 9.7.1
 * does not fit this app's calls (no PoiItemDetail, another listener, constructors that throw),
 * and AMap's search servers cannot be reached here. Called members only. The details of one point of interest.
 */
package com.amap.api.services.poisearch;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

public class PoiItemDetail extends PoiItem {

    public PoiItemDetail(String id, LatLonPoint point, String title, String snippet) {
        super(id, point, title, snippet);
    }
}
