package com.evtezo.beijingpems;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.util.concurrent.Callable;

import hvacserver.HvacServer;

/**
 * Test helpers: one in-process HVAC interface stand-in per test JVM, with hvac.endpoint pointed
 * at it, and a wait that lets the app's background request threads answer on the main looper.
 */
public final class AppTestSupport {
    private static HvacServer server;

    private AppTestSupport() {
    }

    public static synchronized HvacServer server() throws Exception {
        if (server == null) {
            server = HvacServer.start(0);
        }
        System.setProperty("hvac.endpoint", server.endpoint());
        return server;
    }

    /** Runs the main looper until the condition holds (the app's requests run on their own threads). */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            Thread.sleep(20);
        }
    }

    public static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
