package com.amap.api.services.weather;

/**
 * Stand-in for the AMap services SDK: the answer of a forecast query. The app asks for live weather
 * only and ignores this callback, so it carries nothing.
 */
public class LocalWeatherForecastResult {
}
