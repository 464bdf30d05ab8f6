/*
 * Drives the login screen under Robolectric against the test server that AppTestSupport.server()
 * starts before each test. Each test types a phone and a password, taps the login button, and
 * checks the toast, the activity state or the stored preferences. The cases are the two
 * empty-field checks, a seeded user who gets in, a refused password, an endpoint nobody answers
 * on, and an answer that is not JSON.
 */
package com.evtezo.beijingpems;

import static com.evtezo.beijingpems.AppTestSupport.await;
import static com.evtezo.beijingpems.AppTestSupport.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Runs before the activity is built, so the server is up before any login request can be
        // sent.
        AppTestSupport.server();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Fills both fields and then clicks, so an empty string reaches the screen's own input checks
     * unchanged.
     */
    private void login(String phone, String password) {
        ((EditText) activity.findViewById(R.id.et_phone)).setText(phone);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        click(activity.findViewById(R.id.btn_login));
    }

    @Test
    public void showsTheFormAndAsksForThePhone() {
        assertNotNull(activity.findViewById(R.id.btn_login));
        // The phone is checked before the password: here only the phone is empty, and the next
        // call leaves only the password empty, so each toast comes from one check.
        login("", "abc123");
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        login("13800000001", "");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void seededUserLogsInThroughTheServer() throws Exception {
        login("13800000001", "abc123");
        // The login answer arrives asynchronously, so the test polls until either a next screen is
        // started or the activity finishes.
        await(() -> shadowOf(activity).getNextStartedActivity() != null || activity.isFinishing());
        assertEquals(true, activity.isFinishing());
        // The TreeMap sorts the preference keys, which makes the string independent of the map's
        // own order; the seeded user has an empty image.
        assertEquals("{image=, password=abc123, phone=13800000001, username=张工}",
                new java.util.TreeMap<>(activity.getSharedPreferences("userinfo", Context.MODE_PRIVATE).getAll()).toString());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        login("13800000001", "wrong1");
        // Any toast ends the wait, because the refusal is the only toast this path shows.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noServerAnswering() throws Exception {
        // Port 1 on loopback is expected to refuse the connection, so the request fails without a
        // long timeout.
        System.setProperty("hvac.endpoint", "http://127.0.0.1:1/HVACInterface/Interface.asmx");
        login("13800000001", "abc123");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("请求失败，请稍后再试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void malformedAnswerEndsTheWait() throws Exception {
        // Replaces the UserLogin answer with a non-JSON body; the finally block clears the fake
        // even if the wait times out, so later tests get real answers.
        AppTestSupport.fake("UserLogin", "<html>");
        try {
            login("13800000001", "abc123");
            await(() -> ShadowToast.getTextOfLatestToast() != null);
        } finally {
            AppTestSupport.fake("UserLogin", null);
        }
        assertEquals("请求失败，请稍后再试", ShadowToast.getTextOfLatestToast());
        // A parse failure must also dismiss the progress dialog, not only show the toast.
        assertEquals(false, ShadowDialog.getLatestDialog().isShowing());
    }
}
