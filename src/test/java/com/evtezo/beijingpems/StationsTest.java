/*
 * Robolectric tests of the station flows in ManageActivity, its drawer, MyEquActivity and
 * MyEquFinalActivity, run against the server that AppTestSupport's server() reaches. The screens
 * are driven through the AppTestSupport helpers login, chooseStation, click, next, await and
 * popup, and checked through view texts, toasts and UserSharedPreferences. call() talks to the
 * same server directly, as another client, to set up data or to confirm what a screen changed
 * there. Tests that add, delete or change stations or portraits use a new user from fresh(), so
 * the fixed accounts keep their lists for the other tests.
 */
package com.evtezo.beijingpems;

import static com.evtezo.beijingpems.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.*;
import android.widget.*;

import com.evtezo.beijingpems.utils.ImgUtils;
import com.evtezo.beijingpems.utils.UserSharedPreferences;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.*;
import org.ksoap2.transport.HttpTransportSE;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StationsTest {
    /**
     * D is the station zhang() chooses; P is the one refused to 13800000002 and the second row of
     * that user's station list.
     */
    static final String D = "示例园区冷冻站D区设备站", P = "浦东能源中心设备站";

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static View v(android.app.Activity a) {
        return a.getWindow().getDecorView();
    }

    /**
     * tv_equname exists both on the main screen and in the drawer, so lookups under this view pick
     * the drawer's copy.
     */
    static View menu(ManageActivity m) {
        return m.findViewById(R.id.left_drawer);
    }

    /**
     * Answers come back asynchronously, so this waits through await until the latest toast has the
     * text, rather than reading it once.
     */
    static void toast(String text) throws Exception {
        await(() -> text.equals(getTextOfLatestToast()));
    }

    /** Set-up through the server, as another client. */
    static String call(String method, String... kv) throws Exception {
        // kv holds name/value pairs, so its length must be even, or kv[i + 1] goes out of bounds;
        // call("UserQueryEqu", "phone", phone) adds one property.
        SoapObject req = new SoapObject("http://tempuri.org/", method);
        for (int i = 0; i < kv.length; i += 2) {
            req.addProperty(kv[i], kv[i + 1]);
        }
        SoapSerializationEnvelope env = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        // Sets ksoap2's .NET flag so the request is encoded the way .NET web services expect.
        env.dotNet = true;
        env.setOutputSoapObject(req);
        new HttpTransportSE(server().endpoint()).call("http://tempuri.org/" + method, env);
        // The first property of the reply is returned as text; for registration it is JSON,
        // checked for "success":0 below.
        return ((SoapObject) env.bodyIn).getProperty(0).toString();
    }

    /** A fresh user of station D (password pw1234). */
    static String fresh() throws Exception {
        // The remainder lies between -799999999 and 799999999, so the suffix lies between
        // 100000000 and 899999999 and the phone always has 11 digits; a remainder of 123 gives
        // 13100000123.
        String phone = "13" + (100000000L + Math.abs(System.nanoTime() % 800000000L));
        assertTrue(call("UserRegisterWithId", "phone", phone, "email", "", "password", "pw1234",
                "username", "王工", "equname", D, "equid", "D0001").contains("\"success\":0"));
        return phone;
    }

    static ManageActivity zhang() throws Exception {
        return chooseStation(login("13800000001", "abc123"), D);
    }

    @Test
    public void choosingAStationShowsItsNameWeatherAndPrefs() throws Exception {
        ManageActivity m = zhang();
        assertEquals(D, text(v(m), R.id.tv_equname));
        assertEquals(D, text(menu(m), R.id.tv_equname));
        await(() -> text(v(m), R.id.tv_weather).equals("晴    3ºC"));
        UserSharedPreferences usp = new UserSharedPreferences(m);
        assertEquals(D, usp.getEquname());
        assertTrue(usp.getIsadmin() && !usp.getDisabled());
        // Only the approximate location is checked: within 0.5 degrees of 39.9 and 116.4.
        assertEquals(39.9, usp.getLat(), 0.5);
        assertEquals(116.4, usp.getLon(), 0.5);
    }

    @Test
    public void bannedStationIsRefusedAndFarStationHasNoCity() throws Exception {
        ManageActivity m = chooseStation(login("13800000002", "abc123"), P);
        assertEquals("该设备站被禁用，请选择其他设备站", getTextOfLatestToast());
        // A refused station leaves the station popup open and nothing stored.
        assertTrue(popup().isShowing());
        assertEquals("", new UserSharedPreferences(m).getEquname());
        assertEquals("暂未选择设备站", text(v(m), R.id.tv_equname));
        popup().dismiss();
        // A station whose location matches no city shows the weather error as a toast and leaves
        // the weather text empty.
        ManageActivity far = chooseStation(login("13800000001", "abc123"), "远洋测试设备站");
        toast("error:1806,未查询到城市");
        assertEquals("", text(v(far), R.id.tv_weather));
    }

    @Test
    public void circleMenuOpensEachScreenWithItsType() throws Exception {
        ManageActivity m = zhang();
        ViewGroup circle = m.findViewById(R.id.id_menulayout);
        Class<?> l = LineListenerActivity.class, b = BarListenerActivity.class;
        // Index i of both arrays matches the circle's i-th child: the screen it opens and its
        // "type" extra, which the first two screens do not get (null).
        Class<?>[] screens = {EquManageActivity.class, PatrolActivity.class, COPListenerActivity.class, l, l, l, b, b};
        String[] types = {null, null, "999", "411", "456", "431", "111", "412"};
        for (int i = 0; i < 8; i++) {
            click(circle.getChildAt(i));
            Intent it = shadowOf(m).getNextStartedActivity();
            assertEquals(screens[i].getName(), it.getComponent().getClassName());
            assertEquals(types[i], it.getStringExtra("type"));
        }
        click(m.findViewById(R.id.btn_remote));
        next(m, SwitchActivity.class);
    }

    /** Runs the drawer's slide to its end (nothing draws under Robolectric to drive it). */
    static void settle(DrawerLayout drawer) {
        // Twenty 50 ms steps advance the main looper by one second in all, calling computeScroll
        // after each to move the drawer.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
    }

    static void back(ManageActivity m) {
        // A full press needs both key events; the idle runs what they post, such as closing the
        // drawer.
        m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void drawerShowsTheUserBackClosesItTwoPressesLeave() throws Exception {
        String phone = fresh();
        Bitmap icon8 = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // The 8x8 portrait is stored on the server first, so the drawer's icon width of 8 proves
        // it was loaded from there.
        call("UserSetPortrait", "phone", phone, "portait", ImgUtils.imgToBase64(icon8));
        ManageActivity m = chooseStation(login(phone, "pw1234"), D);
        DrawerLayout drawer = m.findViewById(R.id.drawerLayout);
        click(m.findViewById(R.id.btn_mine));
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(menu(m)));
        assertEquals("王工", text(menu(m), R.id.tv_name));
        ImageView icon = menu(m).findViewById(R.id.img_icon);
        assertEquals(8, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
        back(m);
        settle(drawer);
        assertFalse(drawer.isDrawerVisible(menu(m)) || m.isFinishing());
        back(m);
        assertEquals("再按一次退出智慧能源管控", getTextOfLatestToast());
        // The test expects the two-press exit window to lapse after this real two-second sleep:
        // the next press only starts a new window, and the press after it finishes the screen.
        Thread.sleep(2000);
        back(m);
        assertFalse(m.isFinishing());
        back(m);
        assertTrue(m.isFinishing());
    }

    static MyEquActivity myStations(ManageActivity m, int rows) throws Exception {
        click(m.findViewById(R.id.btn_mine));
        click(menu(m).findViewById(R.id.tv_equname));
        // next() returns the started screen; get() yields it once it is created.
        MyEquActivity e = next(m, MyEquActivity.class).get();
        ListView list = e.findViewById(R.id.listView);
        await(() -> list.getCount() == rows);
        return e;
    }

    static View row(ListView list, int i) {
        // A new row view is built from the adapter each time, so it reflects the adapter's current
        // data rather than what is on screen.
        return list.getAdapter().getView(i, null, list);
    }

    static int mark(ListView list, int i) {
        // btn_edit visibility marks the current station: VISIBLE for it, INVISIBLE for the others.
        return row(list, i).findViewById(R.id.btn_edit).getVisibility();
    }

    static void longPressDelete(ListView list, int i) {
        // The long press opens a dialog whose first item deletes; idling lets the deletion's
        // follow-up run.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, i), i, i);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void myStationsSwitchesTheCurrentOne() throws Exception {
        ManageActivity m = zhang();
        MyEquActivity e = myStations(m, 3);
        ListView list = e.findViewById(R.id.listView);
        assertEquals("设备站编码：D0001", text(row(list, 0), R.id.tv_num));
        assertEquals(View.VISIBLE, mark(list, 0));
        assertEquals(View.INVISIBLE, mark(list, 1));
        list.performItemClick(row(list, 1), 1, 1);
        assertEquals("切换成功，当前设备站为：\n" + P, getTextOfLatestToast());
        assertEquals(P, new UserSharedPreferences(e).getEquname());
        assertEquals(View.VISIBLE, mark(list, 1));
        click(e.findViewById(R.id.btn_back));
        assertTrue(e.isFinishing());
        // The finished screen's result code is passed to ManageActivity by hand; only then does it
        // show P and P's weather.
        shadowOf(m).receiveResult(new Intent(m, MyEquActivity.class), shadowOf(e).getResultCode(), null);
        assertEquals(P, text(v(m), R.id.tv_equname));
        assertEquals(P, text(menu(m), R.id.tv_equname));
        await(() -> text(v(m), R.id.tv_weather).equals("小雨    9ºC"));
    }

    @Test
    public void joiningAndDeletingStations() throws Exception {
        String phone = fresh();
        MyEquActivity e = myStations(chooseStation(login(phone, "pw1234"), D), 1);
        click(e.findViewById(R.id.btn_add));
        MyEquFinalActivity f = next(e, MyEquFinalActivity.class).get();
        EditText name = f.findViewById(R.id.et_equname), num = f.findViewById(R.id.et_equname_num);
        // Each case is name, code and expected toast; the cases run in order and only the last one
        // succeeds, which finishes the screen.
        String[][] cases = {{"", "", "请输入设备站名称"}, {P, "", "请输入设备站编码"},
                {P, "D0001", "不存在该设备站"}, {D, "D0001", "已添加该设备站，不可重复添加"},
                {P, "P0002", "加入设备站成功"}};
        for (String[] k : cases) {
            name.setText(k[0]);
            num.setText(k[1]);
            click(f.findViewById(R.id.btn_add));
            toast(k[2]);
        }
        assertTrue(f.isFinishing());
        shadowOf(e).receiveResult(new Intent(e, MyEquFinalActivity.class), shadowOf(f).getResultCode(), null);
        ListView list = e.findViewById(R.id.listView);
        await(() -> list.getAdapter().getCount() == 2);
        assertEquals(P, text(row(list, 1), R.id.tv_equname));
        // Row 0 is the current station D, so its deletion is refused; row 1 (P) is deleted, and
        // the server query confirms it.
        longPressDelete(list, 0);
        assertEquals("无法删除当前已选择的设备站哦", getTextOfLatestToast());
        longPressDelete(list, 1);
        toast("删除成功");
        assertEquals(1, list.getAdapter().getCount());
        String left = call("UserQueryEqu", "phone", phone);
        assertTrue(left.contains(D) && !left.contains(P));
    }
}
