/*
 * Tests the COP, line and bar monitoring screens and the date picker they share. Each test logs in
 * as the seeded admin, chooses station D, taps a menu entry by its index and takes the activity it
 * starts. Chart values, X labels and text views are then compared with readings taken straight
 * from the test server's store by feed, rounded the way the screen shows them. Results of child
 * screens (date select, meter select, cart) reach their caller only when back hands them over.
 * Tests that fake an answer clear the fake in a finally block.
 */
package com.evtezo.beijingpems;

import static com.evtezo.beijingpems.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.*;
import android.widget.*;

import com.evtezo.beijingpems.view.*;
import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.data.Entry;

import java.time.LocalDate;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class MonitoringTest {
    static final String D = "示例园区冷冻站D区设备站";
    /**
     * Read once when the class loads, and every feed comparison uses this date.
     */
    static final LocalDate TODAY = LocalDate.now();

    /**
     * Logs in, chooses the station, taps child number item of the menu layout and returns the
     * activity that tap started; the tests use 2 for COP, 3 and 4 for line charts, and 7 for bars.
     */
    static <T extends Activity> T open(String station, int item, Class<T> type) throws Exception {
        ManageActivity m = chooseStation(login("13800000001", "abc123"), station);
        click(((ViewGroup) v(m, R.id.id_menulayout)).getChildAt(item));
        return next(m, type).get();
    }

    /**
     * Looks up an id from either an Activity or a row View, so the helpers below work on screens
     * and list rows alike.
     */
    static View v(Object o, int id) {
        return o instanceof Activity ? ((Activity) o).findViewById(id) : ((View) o).findViewById(id);
    }

    static void c(Object o, int id) {
        click(v(o, id));
    }

    static String t(Object a, int id) {
        return ((TextView) v(a, id)).getText().toString();
    }

    /**
     * Returns an empty string while the row is not laid out yet, so awaits can poll it without a
     * null check.
     */
    static String row(ListView lv, int i) {
        View v = lv.getChildAt(i);
        return v == null ? "" : t(v, R.id.tv_metername);
    }

    /** The server's readings of a day (or their sum), rounded as shown. */
    static List<Float> feed(String meterid, LocalDate d, boolean sum) throws Exception {
        List<Float> l = new ArrayList<>();
        double s = 0;
        // Reads from the start of the day up to the start of the next day, in the iteration order
        // of the store's map.
        for (float v : server().store().readings(meterid, d.atStartOfDay(), d.plusDays(1).atStartOfDay()).values()) {
            l.add(Math.round(v * 10) / 10f);
            s += v;
        }
        return sum ? Collections.singletonList(Math.round((float) (Math.round(s * 100) / 100.0) * 10) / 10f) : l;
    }

    /**
     * Uses the line chart if the screen has one, otherwise the bar chart, and returns data set
     * number set as Y values or as X labels. The list stays empty while there is no data or too
     * few sets, so awaits can poll before an answer arrives.
     */
    static List<Object> chart(Activity a, int set, boolean x) {
        View l = v(a, R.id.lineChart);
        BarLineChartBase<?> c = (BarLineChartBase<?>) (l != null ? l : v(a, R.id.barChart));
        List<Object> r = new ArrayList<>();
        if (c.getData() != null && c.getData().getDataSetCount() > set)
            for (Entry e : c.getData().getDataSets().get(set).getYVals())
                r.add(x ? c.getData().getXVals().get(e.getXIndex()) : e.getVal());
        return r;
    }

    static <T> T last(List<T> l) {
        return l.get(l.size() - 1);
    }

    static void back(Activity caller, Activity child) {
        // Hands the child's result code and intent to the caller's result handling, as if the
        // child had finished and returned.
        shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /**
     * Wheel indexes are zero-based and the year wheel starts at 1900, so the day 2024-03-07 sets
     * year 124, month 2 and day 6.
     */
    static DateSelectActivity pick(DateSelectActivity d, LocalDate day) {
        ((WheelView) v(d, R.id.year)).setSeletion(day.getYear() - 1900);
        ((WheelView) v(d, R.id.month)).setSeletion(day.getMonthValue() - 1);
        ((WheelView) v(d, R.id.day)).setSeletion(day.getDayOfMonth() - 1);
        c(d, R.id.btn_ok);
        // OK is expected to finish the picker with result code 5.
        assertEquals(5, shadowOf(d).getResultCode());
        return d;
    }

    @Test
    public void copShowsTodaysLatestValueAndCurvePerMeter() throws Exception {
        COPListenerActivity a = open(D, 2, COPListenerActivity.class);
        ListView lv = (ListView) v(a, R.id.listView);
        DashboardView board = (DashboardView) v(a, R.id.boardView);
        // Three rows and a non-zero dial mean both the meter list and the latest value have
        // arrived.
        await(() -> lv.getChildCount() == 3 && board.getRealTimeValue() != 0);
        assertEquals(View.VISIBLE, v(lv.getChildAt(0), R.id.button).getVisibility());
        float v = last(feed("D999-01", TODAY, false));
        // The value text is shown behind seven leading spaces.
        assertEquals("       " + v, t(a, R.id.tv_value));
        assertEquals(v, board.getRealTimeValue(), 0);
        c(a, R.id.btn_line);
        assertEquals(feed("D999-01", TODAY, false), chart(a, 0, false));
        // The first X label is midnight, so the curve starts at the beginning of the day.
        assertEquals("00:00", chart(a, 0, true).get(0));

        // Selecting row 1 switches the curve to the second meter; the wait ends only when its
        // readings are drawn.
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        List<Float> two = feed("D999-02", TODAY, false);
        await(() -> chart(a, 0, false).equals(two));
        c(a, R.id.btn_cop);
        assertEquals("       " + last(two), t(a, R.id.tv_value));
    }

    @Test
    public void copClearsWhatAMeterWithoutReadingsTodayWouldKeep() throws Exception {
        COPListenerActivity a = open(D, 2, COPListenerActivity.class);
        ListView lv = (ListView) v(a, R.id.listView);
        DashboardView board = (DashboardView) v(a, R.id.boardView);
        await(() -> lv.getChildCount() == 3 && board.getRealTimeValue() != 0);
        c(a, R.id.btn_line);
        try {
            // A success answer with an empty list stands for a meter with no readings today.
            fake("DataQueryByDay", "{\"success\":0,\"list\":[]}");
            lv.performItemClick(lv.getChildAt(1), 1, 1);
            // The chart must empty out rather than keep the previous meter's curve.
            await(() -> chart(a, 0, false).isEmpty());
        } finally {
            fake("DataQueryByDay", null);
        }
        c(a, R.id.btn_cop);
        // After switching back, the value text and the dial are cleared instead of showing the
        // earlier meter.
        assertEquals("", t(a, R.id.tv_value));
        assertEquals(0, board.getRealTimeValue(), 0);
    }

    @Test
    public void aStationWithoutCopMetersSaysSo() throws Exception {
        COPListenerActivity c = open("远洋测试设备站", 2, COPListenerActivity.class);
        await(() -> "当前暂无设备哦，请先添加设备".equals(ShadowToast.getTextOfLatestToast()));
        // Neither view button may be clickable when the station has no COP meters.
        assertFalse(v(c, R.id.btn_cop).isClickable() || v(c, R.id.btn_line).isClickable());
    }

    @Test
    public void lineMonitorShowsTodayThenTheChosenDay() throws Exception {
        LineListenerActivity a = open(D, 4, LineListenerActivity.class);
        List<Float> today = feed("D456-01", TODAY, false);
        await(() -> chart(a, 0, false).equals(today));
        assertEquals("湿度监测 机房湿度 最新湿度：" + last(today) + "%RH",
                t(a, R.id.tv_title) + " " + t(a, R.id.tv_metername) + " " + t(a, R.id.tv_nowValue));
        // The second label is 01:00, so the X axis steps by the hour.
        assertEquals("01:00", chart(a, 0, true).get(1));

        c(a, R.id.rl_date_select);
        LocalDate day = TODAY.minusDays(9);
        // Picks a day nine days back; the chart must then show that day's readings and the date
        // text its ISO form.
        back(a, pick(next(a, DateSelectActivity.class).get(), day));
        List<Float> then = feed("D456-01", day, false);
        await(() -> chart(a, 0, false).equals(then));
        assertEquals(day.toString(), t(a, R.id.tv_date));
    }

    @Test
    public void choosingMetersFillsTheCartAndDrawsTheirCurves() throws Exception {
        LineListenerActivity a = open(D, 3, LineListenerActivity.class);
        await(() -> !chart(a, 0, false).isEmpty());
        c(a, R.id.rl_meter_select);
        MeterSelectActivity s = next(a, MeterSelectActivity.class).get();
        ListView lv = (ListView) v(s, R.id.lv_list);
        assertEquals("总管流量", t(lv.getChildAt(0), R.id.tv_customname));
        // Choosing the same row twice gives the already-added toast instead of adding it again.
        c(lv.getChildAt(0), R.id.rl_choose);
        c(lv.getChildAt(0), R.id.rl_choose);
        assertEquals("该设备已经添加了", ShadowToast.getTextOfLatestToast());

        // After each item click the first row shows a different meter; btn_pre later brings an
        // earlier one back.
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        await(() -> row(lv, 0).equals("一次泵流量计"));
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        await(() -> row(lv, 0).equals("旁通流量计"));
        c(s, R.id.btn_pre);
        await(() -> row(lv, 1).equals("二次泵流量计"));
        // With i = 0, 1 and 2, (i + 1) / 2 taps rows 0, 1 and 1. Two meters are then chosen
        // besides the first, so the third tap shows the three-meter limit toast, not the duplicate
        // toast.
        for (int i = 0; i < 3; i++)
            c(lv.getChildAt((i + 1) / 2), R.id.rl_choose);
        assertEquals("只可以同时选择3个设备哦", ShadowToast.getTextOfLatestToast());
        c(s, R.id.btn_pre);
        await(() -> row(lv, 1).equals("冷却水流量计"));

        c(s, R.id.rl_cart);
        HaveSelectActivity h = next(s, HaveSelectActivity.class).get();
        // Removes the third chosen meter in the cart, so the count shown afterwards is 2.
        c(((ListView) v(h, R.id.lv_select)).getChildAt(2), R.id.btn_remove);
        c(h, R.id.btn_back);
        back(s, h);
        assertEquals("2", t(s, R.id.tv_hongquan));
        c(s, R.id.rl_cart);
        h = next(s, HaveSelectActivity.class).get();
        c(h, R.id.btn_confirm);
        // The cart result goes to the meter selector first, and the selector's result to the chart
        // screen, in that order.
        back(s, h);
        back(a, s);
        await(() -> !chart(a, 1, false).isEmpty());
        assertEquals(feed("D411-02", TODAY, false), chart(a, 1, false));
        // The meter name text joins both names, and the value text lists each meter's latest
        // reading with its unit.
        assertEquals("冷冻水总管流量计,一次泵流量计 最新流量：" + last(feed("D411-01", TODAY, false)) + "m³,"
                + last(feed("D411-02", TODAY, false)) + "m³", t(a, R.id.tv_metername) + " " + t(a, R.id.tv_nowValue));
    }

    @Test
    public void barMonitorShowsHoursDaysAMonthAndHeat() throws Exception {
        BarListenerActivity a = open(D, 7, BarListenerActivity.class);
        List<Float> hours = feed("D412-01", TODAY, false);
        await(() -> chart(a, 0, false).equals(hours));
        assertEquals("最新冷量：" + last(hours) + "kWh", t(a, R.id.tv_nowValue));

        c(a, R.id.btn_month);
        // In month mode the last X label is today's MM-dd (the ISO date from index 5), and the
        // first label is the first of the month.
        await(() -> TODAY.toString().substring(5).equals(last(chart(a, 0, true))));
        assertEquals(TODAY.toString().substring(5, 8) + "01", chart(a, 0, true).get(0));
        assertEquals("最新冷量：" + feed("D412-01", TODAY, true).get(0) + "kWh", t(a, R.id.tv_nowValue));

        c(a, R.id.rl_date_select);
        // The last day of the previous month; on 2024-03-15 that is 2024-03-01 minus one day,
        // which is 2024-02-29.
        LocalDate end = TODAY.withDayOfMonth(1).minusDays(1);
        back(a, pick(next(a, DateSelectActivity.class).get(), end));
        await(() -> end.toString().substring(5).equals(last(chart(a, 0, true))));
        // The last bar is that day's summed readings, rounded as feed does for a sum.
        assertEquals(feed("D412-01", end, true).get(0), last(chart(a, 0, false)));

        // Tapping the toggle switches to the heat meter D413-01 and shows today's hourly readings
        // again.
        c(a, R.id.tv_trans);
        List<Float> heat = feed("D413-01", TODAY, false);
        await(() -> chart(a, 0, false).equals(heat));
        assertEquals("热量监测 冷量 热回收热量表 " + TODAY + " 最新热量：" + last(heat) + "kWh", t(a, R.id.tv_title) + " "
                + t(a, R.id.tv_trans) + " " + t(a, R.id.tv_metername) + " " + t(a, R.id.tv_date) + " " + t(a, R.id.tv_nowValue));
    }

    @Test
    public void aBarAnswerIsReadFromItsOwnRequest() throws Exception {
        BarListenerActivity a = open(D, 7, BarListenerActivity.class);
        await(() -> !chart(a, 0, false).isEmpty());
        c(a, R.id.rl_date_select);
        LocalDate day = TODAY.minusDays(9);
        List<Float> then = feed("D412-01", day, false);
        // Port 0 takes any free port; this socket accepts connections but never answers.
        try (java.net.ServerSocket slow = new java.net.ServerSocket(0)) {
            // The day pick is handed back while the endpoint is still the test server, so its
            // request is answered.
            back(a, pick(next(a, DateSelectActivity.class).get(), day));
            System.setProperty("hvac.endpoint", "http://127.0.0.1:" + slow.getLocalPort() + "/");
            // This month request goes to the silent socket, and the chart must keep the day's
            // answer instead of waiting on it.
            v(a, R.id.btn_month).performClick();
            await(() -> chart(a, 0, false).equals(then));
        } finally {
            server();
        }
        // The socket is closed when the try block ends, after which the pending month request
        // fails with this toast.
        awaitToast("请求失败，请稍后再试");
    }

    /**
     * Builds the picker with a type extra, picks the day and returns the intent it answers with.
     */
    static Intent date(String type, String day) {
        Intent it = new Intent().putExtra("type", type);
        DateSelectActivity a = Robolectric.buildActivity(DateSelectActivity.class, it).setup().get();
        return shadowOf(pick(a, LocalDate.parse(day))).getResultIntent();
    }

    @Test
    public void dateSelectAnswersInItsFormats() {
        assertEquals("2026-03-07", date("day", "2026-03-07").getStringExtra("day"));
        // The xunjian type returns the day as a start-of-day timestamp under the key after.
        assertEquals("2025-12-31T00:00:00", date("xunjian", "2025-12-31").getStringExtra("after"));
        // Covers a leap February, 1900 (a century year, not leap), 2000 (leap, as divisible by
        // 400) and a 30-day month. For "2024-02-29" the picked day is "2024-02-01", and the
        // expected text is month "2024-02", begin "2024-02-01" and end "2024-02-29".
        for (String end : new String[] {"2024-02-29", "1900-02-28", "2000-02-29", "2023-04-30"}) {
            Intent r = date("month", end.substring(0, 8) + "01");
            assertEquals(end.substring(0, 7) + end.substring(0, 8) + "01" + end,
                    r.getStringExtra("month") + r.getStringExtra("daybegin") + r.getStringExtra("dayend"));
        }
    }
}
