package com.amap.api.services.geocoder;

/**
 * Stand-in for the AMap services SDK: the answer of a reverse geocoding query.
 */
public class RegeocodeResult {

    private final RegeocodeAddress address;

    RegeocodeResult(RegeocodeAddress address) {
        this.address = address;
    }

    public RegeocodeAddress getRegeocodeAddress() {
        return address;
    }
}
