package com.amap.api.location;

import android.location.LocationManager;

/**
 * Stand-in for the AMap location SDK: the options of AMapLocationClient. The stand-in answers each
 * startLocation() once from the device's last known fixes; it does no Wi-Fi scanning.
 */
public class AMapLocationClientOption {

    /** Which of the device's providers a mode asks, in order of preference. */
    public enum AMapLocationMode {
        Hight_Accuracy(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
                LocationManager.PASSIVE_PROVIDER);

        final String[] providers;

        AMapLocationMode(String... providers) {
            this.providers = providers;
        }
    }

    private AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;
    private boolean onceLocation;
    private boolean onceLocationLatest;
    private boolean needAddress = true;
    private boolean wifiActiveScan = true;
    private boolean mockEnable;

    public AMapLocationClientOption setLocationMode(AMapLocationMode locationMode) {
        this.locationMode = locationMode;
        return this;
    }

    /** Only one answer per startLocation(); the stand-in never locates continuously. */
    public AMapLocationClientOption setOnceLocation(boolean onceLocation) {
        this.onceLocation = onceLocation;
        return this;
    }

    /** True: the newest of the providers' fixes; false: the first provider of the mode with a fix. */
    public AMapLocationClientOption setOnceLocationLatest(boolean onceLocationLatest) {
        this.onceLocationLatest = onceLocationLatest;
        return this;
    }

    public AMapLocationClientOption setNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
        return this;
    }

    /** Kept for the real SDK's sake; the stand-in scans nothing. */
    public AMapLocationClientOption setWifiActiveScan(boolean wifiActiveScan) {
        this.wifiActiveScan = wifiActiveScan;
        return this;
    }

    /** False: a fix from a mock provider is refused (error 15). */
    public AMapLocationClientOption setMockEnable(boolean mockEnable) {
        this.mockEnable = mockEnable;
        return this;
    }

    AMapLocationMode getLocationMode() {
        return locationMode;
    }

    boolean isOnceLocationLatest() {
        return onceLocationLatest;
    }

    boolean isNeedAddress() {
        return needAddress;
    }

    boolean isMockEnable() {
        return mockEnable;
    }
}
