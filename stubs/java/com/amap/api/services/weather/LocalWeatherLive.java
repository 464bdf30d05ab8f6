package com.amap.api.services.weather;

/**
 * Stand-in for the AMap services SDK: the live weather of a city.
 */
public class LocalWeatherLive {

    private final String weather;
    private final String temperature;

    LocalWeatherLive(String weather, String temperature) {
        this.weather = weather;
        this.temperature = temperature;
    }

    /** The weather in words, e.g. 晴. */
    public String getWeather() {
        return weather;
    }

    /** The temperature in degrees Celsius, as text, e.g. "3". */
    public String getTemperature() {
        return temperature;
    }
}
