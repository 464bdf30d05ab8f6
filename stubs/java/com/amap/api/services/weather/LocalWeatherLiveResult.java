package com.amap.api.services.weather;

/**
 * Stand-in for the AMap services SDK: the answer of a live weather query.
 */
public class LocalWeatherLiveResult {

    private final LocalWeatherLive live;

    LocalWeatherLiveResult(LocalWeatherLive live) {
        this.live = live;
    }

    public LocalWeatherLive getLiveResult() {
        return live;
    }
}
