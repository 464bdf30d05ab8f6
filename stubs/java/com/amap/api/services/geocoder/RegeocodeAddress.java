package com.amap.api.services.geocoder;

/**
 * Stand-in for the AMap services SDK: the address found for a point by reverse geocoding.
 */
public class RegeocodeAddress {

    private final String province;
    private final String city;
    private final String formatAddress;

    RegeocodeAddress(String province, String city, String formatAddress) {
        this.province = province;
        this.city = city;
        this.formatAddress = formatAddress;
    }

    public String getProvince() {
        return province;
    }

    /** The city name; for a direct municipality (北京市) it is the municipality's name. */
    public String getCity() {
        return city;
    }

    public String getFormatAddress() {
        return formatAddress;
    }
}
