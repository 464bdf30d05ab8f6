package com.amap.api.services.weather;

/**
 * Stand-in for the AMap services SDK: a weather query for a city name and a weather type.
 */
public class WeatherSearchQuery {

    /** Live (current) weather. */
    public static final int WEATHER_TYPE_LIVE = 1;

    private final String city;

    /** type: the stand-in serves live weather only (WEATHER_TYPE_LIVE), the one type the app asks for. */
    public WeatherSearchQuery(String city, int type) {
        this.city = city;
    }

    public String getCity() {
        return city;
    }
}
