/*
 * Stand-in for the AMap search SDK (com.amap.api.services). The served com.amap.api:search 9.7.1
 * does not fit this app's calls (no PoiItemDetail, another listener, constructors that throw),
 * and AMap's search servers cannot be reached here. Called members only. The answer to an address-to-point lookup (this app asks none).
 */
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
