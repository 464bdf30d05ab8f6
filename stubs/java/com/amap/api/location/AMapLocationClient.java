package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.geocoder.CityTable;

/**
 * Stand-in for the AMap location SDK: startLocation() takes the device's last known fix from
 * Android's LocationManager (the providers of the option's mode, GPS first, then network, then
 * passive; under Robolectric a test sets them with shadowOf(LocationManager).setLastKnownLocation),
 * adds the address of the nearest city of the geocoder stand-in's table (within 100 km) when the
 * option asks for one, and calls the listener later on the main thread. No fix gives error 13, a
 * missing location permission error 12, a mock fix refused by the option error 15.
 */
public class AMapLocationClient {

    /** How far from a table city a fix still gets that city's address. */
    private static final double ADDRESS_SEARCH_METERS = 100000.0;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        final AMapLocationListener target = listener;
        if (target == null) {
            return;
        }
        final AMapLocation answer = locate();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                target.onLocationChanged(answer);
            }
        });
    }

    /** Drops the listener and any answer not yet delivered. */
    public void onDestroy() {
        mainHandler.removeCallbacksAndMessages(null);
        listener = null;
    }

    @SuppressWarnings("deprecation")
    private AMapLocation locate() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return new AMapLocation(AMapLocation.ERROR_CODE_FAILURE_NOENOUGHSATELLITES, "定位失败，没有定位服务");
        }
        Location fix = null;
        try {
            for (String provider : option.getLocationMode().providers) {
                Location candidate = manager.getLastKnownLocation(provider);
                if (candidate == null) {
                    continue;
                }
                if (fix == null || (option.isOnceLocationLatest() && candidate.getTime() > fix.getTime())) {
                    fix = candidate;
                }
                if (!option.isOnceLocationLatest()) {
                    break;
                }
            }
        } catch (SecurityException e) {
            return new AMapLocation(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION,
                    "缺少定位权限，请检查是否授予了定位权限");
        }
        if (fix == null) {
            return new AMapLocation(AMapLocation.ERROR_CODE_FAILURE_NOENOUGHSATELLITES,
                    "定位失败，没有可用的定位结果，请检查GPS或网络定位是否打开");
        }
        if (!option.isMockEnable() && fix.isFromMockProvider()) {
            return new AMapLocation(AMapLocation.ERROR_CODE_FAILURE_SIMULATION_LOCATION,
                    "定位失败，当前位置来自模拟定位，且不允许模拟定位");
        }
        AMapLocation location = new AMapLocation(fix);
        if (option.isNeedAddress()) {
            CityTable.City city = CityTable.nearest(fix.getLatitude(), fix.getLongitude(), ADDRESS_SEARCH_METERS);
            if (city != null) {
                location.setAddress(city.formatAddress());
            }
        }
        return location;
    }
}
