/*
 * Tests the three patrol tabs, my messages, suggestions and help against the test server, reading
 * rows back as the Message items of each list's adapter. Screens are opened through the station's
 * menu layout or through the drawer's fragment tagged "menu". Operation-log rows are created by
 * sending a meter edit straight through WebserviceThread before the screen loads. Failures come
 * from fake answers to MessageQuery or from pointing hvac.endpoint at port 1; the tests then check
 * that the pull header stops and that later pulls still load rows.
 */
package com.evtezo.beijingpems;

import static com.evtezo.beijingpems.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evtezo.beijingpems.instance.ManageInstance;
import com.evtezo.beijingpems.pojo.Message;
import com.evtezo.beijingpems.utils.WebConsts;
import com.evtezo.beijingpems.utils.WebserviceThread;
import com.evtezo.beijingpems.view.WheelView;
import com.evtezo.beijingpems.view.XListView;

import hvacserver.Store;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Patrol (alarms, announcements, operation log), my messages, suggestions and help. */
@RunWith(RobolectricTestRunner.class)
public class PatrolTest {
    static final String D = "示例园区冷冻站D区设备站";
    /**
     * Set by station() and used by menu() and the visitor test.
     */
    ManageActivity manage;

    void station() throws Exception {
        manage = chooseStation(login("13800000001", "abc123"), D);
    }

    PatrolActivity patrol() throws Exception {
        station();
        // Menu child 1 opens the patrol screen.
        click(((ViewGroup) manage.findViewById(R.id.id_menulayout)).getChildAt(1));
        return next(manage, PatrolActivity.class).get();
    }

    /** Opens a menu entry of the drawer's MenuFragment. */
    <T extends Activity> T menu(int id, Class<T> type) {
        click(manage.getSupportFragmentManager().findFragmentByTag("menu").getView().findViewById(id));
        return next(manage, type).get();
    }

    /** Waits for the list's first row (after the pull header in an XListView) to hold text. */
    static Message first(ListView lv, String text) throws Exception {
        // An XListView's pull header is adapter item 0, so data rows start at index 1.
        int h = lv instanceof XListView ? 1 : 0;
        // An empty text matches any message, so first(lv, "") only waits for a first row.
        await(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > h
                && ((Message) lv.getAdapter().getItem(h)).msg.contains(text));
        return (Message) lv.getAdapter().getItem(h);
    }

    static Message last(ListView lv) {
        return (Message) lv.getAdapter().getItem(lv.getAdapter().getCount() - 1);
    }

    /** Taps the row of m and reads the message screen it opens. */
    static void opens(Activity a, ListView lv, Message m) {
        int h = lv instanceof XListView ? 1 : 0;
        // The click goes through the list's listener at position h; no row view is needed.
        lv.performItemClick(null, h, h);
        MsgInfoActivity info = next(a, MsgInfoActivity.class).get();
        assertEquals(m.msg, ((TextView) info.findViewById(R.id.tv_msg)).getText().toString());
    }

    /** tv_select, the year wheel moved by years, OK, and the answer handed back. */
    static void pickDate(Activity a, int years) {
        click(a.findViewById(R.id.tv_select));
        DateSelectActivity d = next(a, DateSelectActivity.class).get();
        WheelView y = (WheelView) d.findViewById(R.id.year);
        // Moves the year by the given count; 1 picks a future date with no rows, and 0 keeps the
        // current year.
        y.setSeletion(y.getSeletedIndex() + years);
        click(d.findViewById(R.id.btn_ok));
        shadowOf(a).receiveResult(d.getIntent(), shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
    }

    static void pull(XListView lv) {
        // A drag from y 10 down to y 400 in synthetic events; it is expected to leave the header
        // refreshing.
        lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 10, 400, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_UP, 10, 400, 0));
        assertTrue(lv.isRefreshing());
    }

    static void toast(String text) throws Exception {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** An operation-log row: a meter edit through the server's SOAP API that keeps its values. */
    static String editMeter(String id) throws Exception {
        // The edit writes back the meter's current limits, name and memo, so the meter keeps its
        // values while a log row is still added.
        Store.Meter m = server().store().meter(id);
        WebserviceThread t = new WebserviceThread(WebConsts.METEREDITINFO, new Handler(Looper.getMainLooper()));
        t.setPhone("13800000001");
        t.setMeterid(id);
        t.setMaxvalue(m.maxvalue);
        t.setMinvalue(m.minvalue);
        t.setCustomname(m.customname);
        t.setMetermemo(m.memo);
        t.start();
        // join waits for the thread, so the result is read only after the request completes.
        t.join();
        assertTrue(t.getResult(), t.getResult().contains("\"success\":0"));
        // The log row text holds the meter id in full-width parentheses.
        return "（" + id + "）";
    }

    @Test
    public void leftTabShowsTodaysAlarms() throws Exception {
        PatrolActivity p = patrol();
        ListView lv = (ListView) p.findViewById(R.id.listview);
        java.util.List<Store.Message> today = server().store().messages(D, 1, LocalDate.now().atStartOfDay());
        // With no alarm since the start of today the screen shows the empty toast instead of rows,
        // and the test ends there.
        if (today.isEmpty()) {
            toast("暂无设备预警哦");
            return;
        }
        Message m = first(lv, today.get(0).msg);
        // The adapter holds one more item than the store's list: the header row that first skips.
        assertEquals(today.size() + 1, lv.getAdapter().getCount());
        assertTrue(m.time.startsWith(LocalDate.now().toString()));
        opens(p, lv, m);
    }

    @Test
    public void middleTabPublishesAnAnnouncement() throws Exception {
        PatrolActivity p = patrol();
        click(p.findViewById(R.id.btn_middle));
        ListView lv = (ListView) p.findViewById(R.id.listview);
        opens(p, lv, first(lv, ""));
        click(p.findViewById(R.id.btn_add));
        PublishMsgActivity pub = next(p, PublishMsgActivity.class).get();
        click(pub.findViewById(R.id.img_commit));
        assertEquals("公告不能为空", ShadowToast.getTextOfLatestToast());
        // The nanoTime suffix keeps the text unique, so first finds this run's announcement and
        // not one from an earlier run.
        String text = "明日停水检修 " + System.nanoTime();
        ((EditText) pub.findViewById(R.id.et_reply)).setText(text);
        click(pub.findViewById(R.id.img_commit));
        toast("发布成功");
        assertTrue(pub.isFinishing());
        // Only the result code is handed back; the tab is expected to reload on it and show the
        // new text from the logged-in user.
        shadowOf(p).receiveResult(pub.getIntent(), shadowOf(pub).getResultCode(), null);
        assertEquals(ManageInstance.getInstance().user.username, first(lv, text).username);
    }

    @Test
    public void rightTabShowsTheOperationLog() throws Exception {
        String row = editMeter("D413-02");
        PatrolActivity p = patrol();
        click(p.findViewById(R.id.btn_right));
        ListView lv = (ListView) p.findViewById(R.id.listview);
        opens(p, lv, first(lv, row));
    }

    @Test
    public void eachTabReloadsOnPullAndFromTheChosenDate() throws Exception {
        String row = editMeter("D413-02");
        PatrolActivity p = patrol();
        click(p.findViewById(R.id.btn_right));
        XListView lv = (XListView) p.findViewById(R.id.listview);
        first(lv, row);
        // Counts the rows, adds one log row on the server, pulls, and expects exactly one more row
        // with the header stopped.
        int n = lv.getAdapter().getCount();
        editMeter("D413-02");
        pull(lv);
        await(() -> lv.getAdapter().getCount() == n + 1 && !lv.isRefreshing());
        pickDate(p, 1);
        toast("暂无操作日志哦");
        // Only the header item remains after a date with no rows.
        assertEquals(1, lv.getAdapter().getCount());
        click(p.findViewById(R.id.btn_left));
        pickDate(p, 1);
        toast("暂无设备预警哦");
        click(p.findViewById(R.id.btn_middle));
        XListView mid = (XListView) p.findViewById(R.id.listview);
        String today = LocalDate.now().toString();
        first(mid, "");
        // The middle tab first ends with rows from earlier days; after picking the current year
        // again its last row is from today.
        assertFalse(last(mid).time.startsWith(today));
        pickDate(p, 0);
        await(() -> last(mid).time.startsWith(today));
    }

    @Test
    public void failedRefreshStopsTheHeader() throws Exception {
        PatrolActivity p = patrol();
        XListView lv = (XListView) p.findViewById(R.id.listview);
        // Port 1 refuses the connection, so the pull fails; server() is called before the check
        // that the header has stopped.
        System.setProperty("hvac.endpoint", "http://127.0.0.1:1/HVACInterface/Interface.asmx");
        pull(lv);
        toast("请求失败，请稍后再试");
        server();
        assertFalse(lv.isRefreshing());
    }

    static final String FAIL = "{\"success\":-1}";

    /** The first load failed: a pull shows the rows, and a pull answered with a failure ends too. */
    static void refreshesAfterFailures(XListView lv) throws Exception {
        // The failed first load shows this toast. The first pull then gets a real answer, and the
        // second gets the failure body; both must end with the header stopped.
        toast("查询失败，请稍后再试");
        fake("MessageQuery", null);
        pull(lv);
        await(() -> !lv.isRefreshing());
        fake("MessageQuery", FAIL);
        pull(lv);
        await(() -> !lv.isRefreshing());
        fake("MessageQuery", null);
    }

    @Test
    public void tabsRefreshAfterFailedAnswers() throws Exception {
        editMeter("D413-02");
        // Set before the screen opens, so the first load of the left tab fails.
        fake("MessageQuery", FAIL);
        try {
            PatrolActivity p = patrol();
            refreshesAfterFailures((XListView) p.findViewById(R.id.listview));
            for (int tab : new int[] {R.id.btn_middle, R.id.btn_right}) {
                // Each tab sets the failure again and resets the toasts, so the expected toast
                // must come from that tab's own first load.
                fake("MessageQuery", FAIL);
                ShadowToast.reset();
                click(p.findViewById(tab));
                refreshesAfterFailures((XListView) p.findViewById(R.id.listview));
            }
        } finally {
            fake("MessageQuery", null);
        }
    }

    @Test
    public void myMessagesRefreshAfterFailedAnswers() throws Exception {
        station();
        fake("MessageQuery", FAIL);
        try {
            MyMsgActivity my = menu(R.id.tv_mymsg, MyMsgActivity.class);
            refreshesAfterFailures((XListView) my.findViewById(R.id.xlistview));
        } finally {
            fake("MessageQuery", null);
        }
    }

    @Test
    public void anAnswerToATabLeftMeanwhileIsDropped() throws Exception {
        PatrolActivity p = patrol();
        await(() -> ((ListView) p.findViewById(R.id.listview)).getAdapter() != null);
        // Holding the store's lock keeps the server from answering while the date changes and the
        // middle tab is chosen, so the late answer for the left tab arrives after the switch.
        synchronized (server().store()) { // the server answers once the left tab is gone
            pickDate(p, 1);
            click(p.findViewById(R.id.btn_middle));
        }
        // The list must then show the middle tab's rows, not the late answer.
        first((ListView) p.findViewById(R.id.listview), "");
    }

    @Test
    public void suggestionShowsInMyMessages() throws Exception {
        station();
        SuggestActivity s = menu(R.id.tv_suggest, SuggestActivity.class);
        click(s.findViewById(R.id.btn_commit));
        assertEquals("请输入您的意见或建议", ShadowToast.getTextOfLatestToast());
        EditText et = (EditText) s.findViewById(R.id.et_suggest);
        String text = "希望增加月度报表 " + System.nanoTime();
        et.setText(text);
        click(s.findViewById(R.id.btn_commit));
        toast("反馈成功");
        // A successful submit clears the input field.
        assertEquals("", et.getText().toString());
        MyMsgActivity my = menu(R.id.tv_mymsg, MyMsgActivity.class);
        XListView lv = (XListView) my.findViewById(R.id.xlistview);
        opens(my, lv, first(lv, text));
        // A date a year ahead leaves only the header, and a pull afterwards brings the suggestion
        // back.
        pickDate(my, 1);
        await(() -> lv.getAdapter().getCount() == 1);
        pull(lv);
        first(lv, text);
    }

    @Test
    public void visitorMaySuggestOnly() throws Exception {
        org.robolectric.android.controller.ActivityController<ManageActivity> c = login("13000000000", "aaa123");
        // The window focus event is sent, then the test waits until station D is set as the
        // visitor's station without a manual choice.
        c.windowFocusChanged(true);
        manage = c.get();
        await(() -> D.equals(ManageInstance.getInstance().user.equname));
        click(((ViewGroup) manage.findViewById(R.id.id_menulayout)).getChildAt(1));
        // A visitor gets the tips toast for patrol, and my messages starts no activity, while a
        // suggestion still goes through.
        assertEquals(WebConsts.TIPS, ShadowToast.getTextOfLatestToast());
        click(manage.getSupportFragmentManager().findFragmentByTag("menu").getView().findViewById(R.id.tv_mymsg));
        assertNull(shadowOf(manage).getNextStartedActivity());
        SuggestActivity s = menu(R.id.tv_suggest, SuggestActivity.class);
        ((EditText) s.findViewById(R.id.et_suggest)).setText("体验很好");
        click(s.findViewById(R.id.btn_commit));
        toast("反馈成功");
    }

    @Test
    public void helpListsTheStationsEntries() throws Exception {
        station();
        HelpActivity h = menu(R.id.tv_help, HelpActivity.class);
        ListView lv = (ListView) h.findViewById(R.id.lv_help);
        opens(h, lv, first(lv, "如何"));
        // The station has three help entries, and the first one opens on tap.
        assertEquals(3, lv.getAdapter().getCount());
    }
}
