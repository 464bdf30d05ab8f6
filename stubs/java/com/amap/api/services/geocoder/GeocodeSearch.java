package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the AMap services SDK: reverse geocoding against a small table of cities
 * (stubs/resources/amap/cities.csv) instead of the AMap web service. A point resolves to the
 * nearest city of the table within the query's radius, or within 100 km when the radius is
 * smaller (the table holds city centres only). The answer is delivered later, on the main looper:
 * rCode 1000 with the address, or, when no city is that near, rCode 1806 and a null result.
 */
public class GeocodeSearch {

    /** Coordinate system of AMap (GCJ-02). */
    public static final String AMAP = "autonavi";

    /** rCode of a successful query. */
    static final int CODE_OK = 1000;
    /** rCode when no city of the table is near the point. */
    static final int CODE_NOT_FOUND = 1806;
    /** Smallest search distance: the table holds city centres, not streets. */
    static final double MIN_SEARCH_METERS = 100000.0;

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    /** The context is not needed: the table is read from the class path. */
    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(final RegeocodeQuery query) {
        final OnGeocodeSearchListener target = listener;
        if (target == null) {
            return;
        }
        if (query == null || query.getPoint() == null) {
            post(target, null, CODE_NOT_FOUND);
            return;
        }
        double maxMeters = Math.max(query.getRadius(), MIN_SEARCH_METERS);
        CityTable.City city = CityTable.nearest(query.getPoint().getLatitude(),
                query.getPoint().getLongitude(), maxMeters);
        if (city == null) {
            post(target, null, CODE_NOT_FOUND);
        } else {
            RegeocodeAddress address = new RegeocodeAddress(city.province, city.name, city.formatAddress());
            post(target, new RegeocodeResult(address), CODE_OK);
        }
    }

    private void post(final OnGeocodeSearchListener target, final RegeocodeResult result, final int rCode) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                target.onRegeocodeSearched(result, rCode);
            }
        });
    }
}
