package com.zhy.autolayout.utils;

import android.view.View;

/**
 * Stand-in for zhy's AutoLayout library: the real autoSize(View) rescales a view's px sizes from
 * the design's screen to the device's. This app's layouts are written in dp and sp, which Android
 * already scales, so the stand-in leaves every size as it is.
 */
public class AutoUtils {

    private AutoUtils() {
    }

    /** Leaves the view's sizes as they are (the layouts are in dp/sp). */
    public static void autoSize(View view) {
        // nothing to rescale: dp and sp sizes are already device-independent
    }
}
