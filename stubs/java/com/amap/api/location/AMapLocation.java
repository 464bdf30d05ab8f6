package com.amap.api.location;

import android.location.Location;

/**
 * Stand-in for the AMap location SDK: a fix (an android.location.Location, as in the real SDK)
 * with the address found for it, or an error: errorCode 0 is success, any other code comes with
 * errorInfo text.
 */
public class AMapLocation extends Location {

    /** Success. */
    public static final int LOCATION_SUCCESS = 0;
    /** The app lacks the location permissions. */
    public static final int ERROR_CODE_FAILURE_LOCATION_PERMISSION = 12;
    /** No provider has a fix. */
    public static final int ERROR_CODE_FAILURE_NOENOUGHSATELLITES = 13;
    /** The fix comes from a mock provider and the option forbids mock fixes. */
    public static final int ERROR_CODE_FAILURE_SIMULATION_LOCATION = 15;

    private int errorCode = LOCATION_SUCCESS;
    private String errorInfo = "success";
    private String address = "";

    /** A successful answer: a copy of the fix. */
    AMapLocation(Location fix) {
        super(fix);
    }

    /** A failed answer. */
    AMapLocation(int errorCode, String errorInfo) {
        super("");
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    /** The formatted address of the fix; "" when no address was asked for or none is known. */
    public String getAddress() {
        return address;
    }

    void setAddress(String address) {
        this.address = address;
    }
}
