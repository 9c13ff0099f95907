/*
 * Stand-in for the AMap search SDK (com.amap.api.services). The served com.amap.api:search 9.7.1
 * does not fit this app's calls (no PoiItemDetail, another listener, constructors that throw),
 * and AMap's search servers cannot be reached here. Called members only. One page of a POI search.
 */
package com.amap.api.services.poisearch;

import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;

public class PoiResult {

    private final ArrayList<PoiItem> pois;

    public PoiResult(ArrayList<PoiItem> pois) {
        this.pois = pois;
    }

    public ArrayList<PoiItem> getPois() {
        return pois;
    }
}
