package com.amap.api.services.weather;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.geocoder.CityTable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the AMap services SDK: live weather from a small data file
 * (stubs/resources/amap/weather.csv, UTF-8 lines "city,weather,temperature") instead of the AMap
 * web service. The city is matched by name, with or without the trailing 市. The answer comes
 * later, on the main looper: rCode 1000 with the city's weather, or for a city that is not in the
 * file rCode 1802 and a null result.
 */
public class WeatherSearch {

    /** rCode of a successful query. */
    static final int CODE_OK = 1000;
    /** rCode when the city is unknown. */
    static final int CODE_UNKNOWN_CITY = 1802;

    private static final String RESOURCE = "/amap/weather.csv";
    private static Map<String, LocalWeatherLive> table;

    public interface OnWeatherSearchListener {
        void onWeatherLiveSearched(LocalWeatherLiveResult result, int rCode);

        void onWeatherForecastSearched(LocalWeatherForecastResult result, int rCode);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnWeatherSearchListener listener;
    private WeatherSearchQuery query;

    /** The context is not needed: the data file is read from the class path. */
    public WeatherSearch(Context context) {
    }

    public void setOnWeatherSearchListener(OnWeatherSearchListener listener) {
        this.listener = listener;
    }

    public void setQuery(WeatherSearchQuery query) {
        this.query = query;
    }

    public void searchWeatherAsyn() {
        final OnWeatherSearchListener target = listener;
        if (target == null) {
            return;
        }
        final WeatherSearchQuery q = query;
        LocalWeatherLive live = (q == null || q.getCity() == null) ? null : table().get(key(q.getCity()));
        final LocalWeatherLiveResult result = live == null ? null : new LocalWeatherLiveResult(live);
        final int rCode = live == null ? CODE_UNKNOWN_CITY : CODE_OK;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                target.onWeatherLiveSearched(result, rCode);
            }
        });
    }

    private static String key(String city) {
        String k = city.trim();
        return k.endsWith("市") ? k.substring(0, k.length() - 1) : k;
    }

    private static synchronized Map<String, LocalWeatherLive> table() {
        if (table == null) {
            table = load();
        }
        return table;
    }

    private static Map<String, LocalWeatherLive> load() {
        Map<String, LocalWeatherLive> map = new HashMap<>();
        for (String[] f : CityTable.rows(RESOURCE, "city,")) {
            map.put(key(f[0]), new LocalWeatherLive(f[1], f[2]));
        }
        return Collections.unmodifiableMap(map);
    }
}
