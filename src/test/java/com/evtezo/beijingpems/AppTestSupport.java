/*
 * Gives every test one HvacServer per JVM and points the app at it through hvac.endpoint, which
 * server resets on each call. fake can route the app through a second loopback HTTP server. That
 * server answers chosen SOAP methods with fixed text and forwards every other call to HvacServer
 * unchanged. click idles the main looper, and await keeps idling it while the app's background
 * threads finish their requests. login, chooseStation and next chain screens by building each
 * started activity from the intent that started it.
 */
package com.evtezo.beijingpems;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import hvacserver.HvacServer;

/**
 * Test helpers: one in-process HVAC interface stand-in per test JVM, with hvac.endpoint pointed
 * at it, and a wait that lets the app's background request threads answer on the main looper.
 */
public final class AppTestSupport {
    /**
     * Started once and reused by later tests in the JVM, so data a test changes in its store stays
     * changed unless the test puts it back.
     */
    private static HvacServer server;
    /**
     * Created by the first fake call and left running. From then on it sits between the app and
     * the server whenever any fake is set.
     */
    private static HttpServer faker;
    /**
     * Keyed by SOAP method name. It is concurrent because the HTTP server's handler threads read
     * it while test code updates it.
     */
    private static final Map<String, String> fakes = new ConcurrentHashMap<>();

    private AppTestSupport() {
    }

    public static synchronized HvacServer server() throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port.
            server = HvacServer.start(0);
        }
        // Re-evaluated on each call, so once the last fake is removed, the next call points the
        // app straight back at HvacServer. The faker keeps the same path; only its port differs.
        System.setProperty("hvac.endpoint", fakes.isEmpty() ? server.endpoint()
                : "http://127.0.0.1:" + faker.getAddress().getPort() + HvacServer.PATH);
        return server;
    }

    /**
     * From now on the app's calls of the method get the given result text (malformed JSON, say);
     * null ends that. Other calls are passed on to the stand-in.
     */
    public static synchronized void fake(String method, String result) throws Exception {
        // The server must exist before the handler can forward to it.
        server();
        if (faker == null) {
            faker = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            faker.createContext(HvacServer.PATH, ex -> {
                byte[] body = readAll(ex.getRequestBody());
                String action = ex.getRequestHeaders().getFirst("SOAPAction");
                String m = action.substring(action.lastIndexOf('/') + 1).replace("\"", "");
                byte[] answer;
                if (fakes.containsKey(m)) {
                    // The fixed text becomes the Result element's content. & is escaped before <,
                    // so the &lt; this adds is not escaped again and the app's XML parser hands
                    // back the original text.
                    answer = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap="
                            + "\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><" + m + "Response xmlns="
                            + "\"http://tempuri.org/\"><" + m + "Result>"
                            + fakes.get(m).replace("&", "&amp;").replace("<", "&lt;") + "</" + m + "Result></"
                            + m + "Response></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
                } else {
                    // Other methods go on to HvacServer with the same body and SOAPAction. The
                    // error stream is read for codes of 400 and above, so a fault body still comes
                    // back.
                    HttpURLConnection c = (HttpURLConnection) new URL(server.endpoint()).openConnection();
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                    c.setRequestProperty("SOAPAction", action);
                    c.getOutputStream().write(body);
                    answer = readAll(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream());
                }
                ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
                // Always 200, whatever HvacServer answered.
                ex.sendResponseHeaders(200, answer.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(answer);
                }
            });
            faker.start();
        }
        // null removes the method. The second server call then sets the endpoint by whether any
        // fakes remain.
        if (result == null) {
            fakes.remove(method);
        } else {
            fakes.put(method, result);
        }
        server();
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Runs the main looper until the condition holds (the app's requests run on their own threads). */
    public static void await(Callable<Boolean> condition) throws Exception {
        // Gives the app 15 seconds in all before the wait fails.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling first runs whatever the background threads have posted to the main looper
            // since the last round, so the condition sees their effects.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            // A short sleep lets the request threads make progress between rounds.
            Thread.sleep(20);
        }
    }

    /** Logs in through MainActivity, as a user does, and starts the screen it opens. */
    public static ActivityController<ManageActivity> login(String phone, String password) throws Exception {
        server();
        // server runs first so the endpoint is set before MainActivity reads it.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.et_phone)).setText(phone);
        ((EditText) main.findViewById(R.id.et_password)).setText(password);
        click(main.findViewById(R.id.btn_login));
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        // Window focus is left to the caller; chooseStation raises it to get the station popup.
        return Robolectric.buildActivity(ManageActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /** On ManageActivity's first focus, picks the named station in its bottom popup. */
    public static ManageActivity chooseStation(ActivityController<ManageActivity> controller, String name)
            throws Exception {
        controller.windowFocusChanged(true);
        await(() -> popup() != null && popup().isShowing());
        ListView list = (ListView) popup().getContentView().findViewById(R.id.lv_equ);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are matched on the station name.
            if (name.equals(((com.evtezo.beijingpems.pojo.Equ) list.getAdapter().getItem(i)).equname)) {
                list.performItemClick(null, i, i);
                // Runs the work the item click posted before the activity is returned.
                shadowOf(Looper.getMainLooper()).idle();
                return controller.get();
            }
        }
        // No station of that name is in the popup's list.
        throw new AssertionError("no station " + name);
    }

    public static PopupWindow popup() {
        // Null before any popup has been shown.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Starts the activity that the given one started last, with its intent. */
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the queue, so each started activity can
        // be taken only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A missing start, or a start of another class, fails here with the intent in the message.
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + ", got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup();
    }

    public static void click(View view) {
        view.performClick();
        // Only the main looper is run; replies from the app's request threads still need await.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static void awaitToast(String text) throws Exception {
        // Compares only the latest toast, so a later toast hides an earlier match.
        await(() -> text.equals(toast()));
    }
}
