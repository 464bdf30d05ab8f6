package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

/**
 * Stand-in for the AMap services SDK: a reverse geocoding query, a point and a search radius in
 * metres. The stand-in's table is in AMap's own coordinate system, the one the app names
 * (GeocodeSearch.AMAP), so latLonType is not kept.
 */
public class RegeocodeQuery {

    private final LatLonPoint point;
    private final float radius;

    public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
        this.point = point;
        this.radius = radius;
    }

    public LatLonPoint getPoint() {
        return point;
    }

    public float getRadius() {
        return radius;
    }
}
