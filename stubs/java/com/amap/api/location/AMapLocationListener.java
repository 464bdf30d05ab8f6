package com.amap.api.location;

/**
 * Stand-in for the AMap location SDK: receives the answers of AMapLocationClient, on the main
 * thread.
 */
public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
