/*
 * Covers a station's meter screens: listing meters by type, drilling into child meters, deleting,
 * re-adding deleted meters, and editing one meter's name and bounds. open logs in, picks the
 * station and opens the screen through the first item of the circular menu. The helpers read meter
 * names from list adapters and tap rows by name. Several tests change meters in the shared
 * HvacServer store, either through the app or with setDeleted to mimic a change made elsewhere.
 * They put the meters back in finally blocks so later tests see the same data.
 */
package com.evtezo.beijingpems;

import static com.evtezo.beijingpems.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evtezo.beijingpems.pojo.Meter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EquipmentTest {
    /**
     * The station used by most tests. TOP lists its meters of the first type, in order.
     */
    static final String D = "示例园区冷冻站D区设备站";
    static final String[] TOP = {"总配电柜电表", "照明电表"};

    static EquManageActivity open(String station, String... meters) throws Exception {
        // One account serves every test; the station is chosen from the popup by name.
        ManageActivity m = chooseStation(login("13800000001", "abc123"), station);
        // Child 0 of the circular menu opens EquManageActivity.
        click(((ViewGroup) m.findViewById(R.id.id_menulayout)).getChildAt(0));
        EquManageActivity e = next(m, EquManageActivity.class).get();
        awaitMeters(e.lvMeter, meters);
        return e;
    }

    static List<String> names(ListView lv) {
        List<String> names = new ArrayList<>();
        // A missing adapter yields an empty list, so awaitMeters with no names waits for a list
        // with no rows or no adapter yet.
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            names.add(((Meter) lv.getAdapter().getItem(i)).metername);
        }
        return names;
    }

    static void awaitMeters(ListView lv, String... names) throws Exception {
        await(() -> names(lv).equals(Arrays.asList(names)));
    }

    /**
     * Declared here, this method hides the statically imported AppTestSupport.awaitToast. It
     * passes if any toast so far had the text, not only the latest.
     */
    static void awaitToast(String text) throws Exception {
        await(() -> ShadowToast.showedToast(text));
    }

    /**
     * Taps the row at the name's current position.
     */
    static void tap(ListView lv, String name) {
        tap(lv, names(lv).indexOf(name));
    }

    static void tap(ListView lv, int i) {
        lv.performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Dialog longPress(EquManageActivity e, String name) {
        int i = names(e.lvMeter).indexOf(name);
        // Calls the long-click listener directly and returns the latest dialog. If the press
        // opened none, that is the dialog from before.
        e.lvMeter.getOnItemLongClickListener().onItemLongClick(e.lvMeter, null, i, i);
        return ShadowDialog.getLatestDialog();
    }

    static View row(ListView lv, int i) {
        // Builds a fresh row from the adapter with no view to reuse, so its texts can be read
        // without the list laying out rows.
        return lv.getAdapter().getView(i, null, lv);
    }

    static String text(Object o, int id) {
        // Accepts an activity, searched from its decor view, or a view.
        View v = o instanceof Activity ? ((Activity) o).getWindow().getDecorView() : (View) o;
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String commit(MeterInfoActivity info, String min, String max) {
        info.et_min.setText(min);
        info.et_max.setText(max);
        click(info.btnCommit);
        // Returns the latest toast straight after the click, which works for the local checks;
        // server replies are awaited instead.
        return ShadowToast.getTextOfLatestToast();
    }

    static void setDeleted(String meterid, boolean deleted) throws Exception {
        // Changes the shared store directly, bypassing the app, so the app meets a meter changed
        // elsewhere.
        server().store().meter(meterid).deleted = deleted;
    }

    @Test
    public void listsTheStationsMetersByType() throws Exception {
        EquManageActivity e = open(D, TOP);
        assertEquals("总电表", text(row(e.lvMeter, 0), R.id.tv_customname));
        // The first top meter has children and shows tv_more; the second shows none.
        assertEquals(View.VISIBLE, row(e.lvMeter, 0).findViewById(R.id.tv_more).getVisibility());
        assertEquals(View.INVISIBLE, row(e.lvMeter, 1).findViewById(R.id.tv_more).getVisibility());
        tap(e.lvType, 2);
        awaitMeters(e.lvMeter, "冷冻水供水温度", "机房温度");
        tap(e.lvType, 7);
        awaitMeters(e.lvMeter, "1#冷冻泵开关", "2#冷冻泵开关", "冷却塔风机开关");
    }

    @Test
    public void typesWithoutMetersAndNoDeletedMeters() throws Exception {
        EquManageActivity e = open("远洋测试设备站", "测试电表");
        tap(e.lvType, 1);
        // Type 1 has no meters at this station, so it gives a toast and an empty list.
        awaitToast("您还未添加此类设备哦");
        awaitMeters(e.lvMeter);
        tap(e.lvType, 0);
        awaitMeters(e.lvMeter, "测试电表");
        click(e.btnAdd);
        AddFinalActivity a = next(e, AddFinalActivity.class).get();
        // The add screen lists deleted meters, and this station has none.
        awaitToast("当前暂无设备哦");
        click(a.findViewById(R.id.btn_back));
        // Leaving without adding returns RESULT_CANCELED, unlike the 72 in addsBackADeletedMeter.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    @Test
    public void drillsIntoChildMetersAndBack() throws Exception {
        EquManageActivity e = open(D, TOP);
        tap(e.lvMeter, "总配电柜电表");
        awaitMeters(e.lvMeter, "1#冷机电表", "2#冷机电表");
        // Below the top level, the memo label and back button show and the add button hides.
        assertEquals(View.VISIBLE, e.tvBeizhu.getVisibility());
        assertEquals(View.VISIBLE, e.btnPre.getVisibility());
        assertEquals(View.INVISIBLE, e.btnAdd.getVisibility());
        tap(e.lvMeter, "1#冷机电表");
        awaitMeters(e.lvMeter, "1#冷机油泵电表");
        // Each btnPre goes up one level.
        click(e.btnPre);
        awaitMeters(e.lvMeter, "1#冷机电表", "2#冷机电表");
        click(e.btnPre);
        awaitMeters(e.lvMeter, TOP);
        assertEquals(View.VISIBLE, e.btnAdd.getVisibility());
    }

    @Test
    public void deletesAMeterWithoutChildren() throws Exception {
        try {
            EquManageActivity e = open(D, TOP);
            // Arguments are evaluated left to right, so the latest dialog is taken before the long
            // press. A meter with children opens no new dialog, so the latest dialog stays the
            // same.
            assertSame(ShadowDialog.getLatestDialog(), longPress(e, "总配电柜电表"));
            ListView items = ((AlertDialog) longPress(e, "照明电表")).getListView();
            assertEquals("删除设备", items.getAdapter().getItem(0));
            items.performItemClick(null, 0, 0);
            awaitToast("删除成功");
            assertEquals(Arrays.asList("总配电柜电表"), names(e.lvMeter));
            // Switching type away and back reloads from the server, and the deleted meter stays
            // gone.
            tap(e.lvType, 1);
            awaitMeters(e.lvMeter, "冷冻水总管流量计", "冷却水流量计");
            tap(e.lvType, 0);
            awaitMeters(e.lvMeter, "总配电柜电表");
        } finally {
            // D111-05 is the meter deleted above; it is restored for later tests.
            setDeleted("D111-05", false);
        }
    }

    @Test
    public void deleteOrReAddOfAMeterChangedElsewhereFails() throws Exception {
        try {
            EquManageActivity e = open(D, TOP);
            // Marked deleted on the server first, so the app's delete fails and the list keeps
            // both meters.
            setDeleted("D111-05", true);
            ((AlertDialog) longPress(e, "照明电表")).getListView().performItemClick(null, 0, 0);
            awaitToast("删除失败，请稍候再试");
            assertEquals(Arrays.asList(TOP), names(e.lvMeter));
            click(e.btnAdd);
            AddFinalActivity a = next(e, AddFinalActivity.class).get();
            await(() -> names(a.equ_list).contains("备用电表"));
            // Undeleted on the server after the add screen listed it as deleted, so re-adding it
            // is refused.
            setDeleted("D111-06", false);
            tap(a.equ_list, "备用电表");
            awaitToast("设备已存在，不能重复添加");
        } finally {
            setDeleted("D111-05", false);
            // Puts both meters back in the state the other tests expect.
            setDeleted("D111-06", true);
        }
    }

    @Test
    public void addsBackADeletedMeter() throws Exception {
        try {
            EquManageActivity e = open(D, TOP);
            click(e.btnAdd);
            AddFinalActivity a = next(e, AddFinalActivity.class).get();
            awaitMeters(a.equ_list, "备用电表", "室外温度");
            // Rows show the meter id; the second deleted meter here is D431-04.
            assertEquals("D431-04", text(row(a.equ_list, 1), R.id.tv_meterid));
            tap(a.equ_list, "备用电表");
            awaitToast("添加设备成功");
            // A re-added meter leaves the add list at once.
            assertEquals(Arrays.asList("室外温度"), names(a.equ_list));
            click(a.findViewById(R.id.btn_back));
            // 72 makes EquManageActivity reload, and the result has to be handed over by hand.
            assertEquals(72, shadowOf(a).getResultCode());
            shadowOf(e).receiveResult(a.getIntent(), 72, null);
            awaitMeters(e.lvMeter, "总配电柜电表", "照明电表", "备用电表");
        } finally {
            setDeleted("D111-06", true);
        }
    }

    @Test
    public void twoQuickReAddsEachDropTheirOwnRow() throws Exception {
        try {
            EquManageActivity e = open(D, TOP);
            click(e.btnAdd);
            AddFinalActivity a = next(e, AddFinalActivity.class).get();
            awaitMeters(a.equ_list, "备用电表", "室外温度");
            // Both clicks go out before either reply, and the list must still end up empty. So
            // each reply removes its own meter's row, not whatever sits at its old position.
            a.equ_list.performItemClick(null, 0, 0);
            a.equ_list.performItemClick(null, 1, 1);
            awaitMeters(a.equ_list);
        } finally {
            // Both re-added meters are deleted again.
            setDeleted("D111-06", true);
            setDeleted("D431-04", true);
        }
    }

    @Test
    public void editsAChildMetersCustomName() throws Exception {
        try {
            EquManageActivity e = open(D, TOP);
            tap(e.lvMeter, "总配电柜电表");
            awaitMeters(e.lvMeter, "1#冷机电表", "2#冷机电表");
            tap(e.lvMeter, "2#冷机电表");
            MeterInfoActivity info = next(e, MeterInfoActivity.class).get();
            // tv_meterid and tv_date are joined with a space for one comparison.
            assertEquals("D111-03 2023-11-20 11:00:00", text(info, R.id.tv_meterid) + " " + text(info, R.id.tv_date));
            assertEquals("冷机2", text(info, R.id.et_name));
            info.et_name.setText("二号冷机");
            click(info.btnCommit);
            awaitToast("提交成功");
            // 99 marks a change for the list screen; once it is delivered, row 1 shows the new
            // name.
            assertEquals(99, shadowOf(info).getResultCode());
            shadowOf(e).receiveResult(info.getIntent(), 99, null);
            await(() -> "二号冷机".equals(text(row(e.lvMeter, 1), R.id.tv_customname)));
            click(e.btnPre);
            awaitMeters(e.lvMeter, TOP);
        } finally {
            // Restores the custom name the other tests expect.
            server().store().meter("D111-03").customname = "冷机2";
        }
    }

    @Test
    public void meterInfoChecksTheBoundsAndTheServerKeepsThem() throws Exception {
        try {
            EquManageActivity e = open(D, TOP);
            tap(e.lvMeter, "照明电表");
            MeterInfoActivity info = next(e, MeterInfoActivity.class).get();
            // The local checks, in this order: missing max, missing min, min above max, and text
            // that is not a number. None of them finishes the screen.
            assertEquals("请输入最大值", commit(info, "5", ""));
            assertEquals("请输入最小值", commit(info, "", "3"));
            assertEquals("最小值不能大于最大值", commit(info, "5", "3"));
            assertEquals("请输入正确的数值", commit(info, "-", "3"));
            assertFalse(info.isFinishing());
            info.et_beizhu.setText("东区");
            commit(info, "0", "999");
            awaitToast("提交成功");
            shadowOf(e).receiveResult(info.getIntent(), 99, null);
            // Delivering 99 makes the list reload, and the wait ends once item 1 carries the saved
            // maximum.
            await(() -> ((Meter) e.lvMeter.getAdapter().getItem(1)).maxvalue == 999f);
            tap(e.lvMeter, "照明电表");
            MeterInfoActivity again = next(e, MeterInfoActivity.class).get();
            // Reopening shows values read back from the server, with the floats shown as 0.0 and
            // 999.0 and the memo kept.
            assertEquals("0.0~999.0 东区",
                    text(again, R.id.et_min) + "~" + text(again, R.id.et_max) + " " + text(again, R.id.et_beizhu));
        } finally {
            // Clears the bounds and memo saved above.
            server().store().meter("D111-05").maxvalue = 0;
            server().store().meter("D111-05").memo = "";
        }
    }
}
