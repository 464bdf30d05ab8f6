/*
 * Tests people management, check-in and portrait upload for station D against the test server.
 * fresh() registers a new member for each test so the state it changes belongs to no other test.
 * Screens open through the left drawer after logging in and choosing D. Rows are found by building
 * each adapter view and matching a text field. Tests that hand over or change the admin role
 * restore the seeded admin's flag in the server store in a finally block, because later tests log
 * in as that admin.
 */
package com.evtezo.beijingpems;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static com.evtezo.beijingpems.AppTestSupport.*;
import static com.evtezo.beijingpems.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.graphics.*;
import android.location.*;
import android.os.*;
import android.view.*;
import android.widget.*;
import com.evtezo.beijingpems.utils.*;
import com.evtezo.beijingpems.view.WheelView;
import com.lzy.imagepicker.ui.ImageGridActivity;
import java.io.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class PeopleTest {
	static final String D = "示例园区冷冻站D区设备站", ADMIN = "13800000001";

	// a new member 王工 of D, for one test
	static String fresh() throws Exception {
		server();
		// nanoTime / 1000 % 90000000 lies in 0 to 89999999, so adding 10000000 always gives eight
		// digits; a remainder of 5 gives 13910000005.
		String p = "139" + (10000000 + System.nanoTime() / 1000 % 90000000);
		// new Handler() takes the current thread's looper, which Robolectric's test thread
		// provides.
		WebserviceThread t = new WebserviceThread("UserRegisterWithId", new Handler());
		t.setPhone(p); t.setPassword("abc123"); t.setUsername("王工"); t.setEquname(D); t.setEquid("D0001");
		// run(), not start(), registers on the calling thread, so the member exists before the
		// phone is returned.
		t.run();
		return p;
	}

	static ManageActivity open(String phone) throws Exception {
		return chooseStation(login(phone, "abc123"), D);
	}

	static <T extends Activity> T menu(ManageActivity m, int id, Class<T> type) {
		click(m.findViewById(left_drawer).findViewById(id));
		return next(m, type).get();
	}

	/**
	 * Builds each adapter view afresh until one has the wanted text in textId. The one-element
	 * array carries the match out of the lambda, which cannot assign a local.
	 */
	static View row(Activity a, int id, int textId, String text) throws Exception {
		ListView lv = a.findViewById(id);
		View[] row = new View[1];
		await(() -> {
			for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++)
				if (text.equals(text(row[0] = lv.getAdapter().getView(i, null, lv), textId))) return true;
			return false;
		});
		return row[0];
	}

	static View person(String phone) throws Exception {
		// Logs in as the seeded admin, opens the people list and returns the row for the phone.
		return row(menu(open(ADMIN), tv_people, PeopleActivity.class), listView, tv_phone, phone);
	}

	static int width(View v) {
		return ((ImageView) v).getDrawable().getIntrinsicWidth();
	}

	/**
	 * Moves the year wheel one back, so the log then covers the days since one year ago, including
	 * yesterday.
	 */
	static void logsFromAYearBack(SignActivity s) {
		click(s.findViewById(tv_select));
		ShadowActivity.IntentForResult it = shadowOf(s).getNextStartedActivityForResult();
		DateSelectActivity d = Robolectric.buildActivity(DateSelectActivity.class, it.intent).setup().get();
		WheelView y = d.findViewById(year);
		y.setSeletion(y.getSeletedIndex() - 1);
		click(d.findViewById(btn_ok));
		shadowOf(s).receiveResult(it.intent, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
	}

	@Test
	public void checkInOnceADayWithAFix() throws Exception {
		SignActivity s = menu(open(fresh()), tv_sign, SignActivity.class);
		// The screen asks for fine location as it opens.
		assertEquals(ACCESS_FINE_LOCATION, shadowOf(s).getLastRequestedPermission().requestedPermissions[0]);
		Application a = s.getApplication();
		shadowOf(a).grantPermissions(ACCESS_FINE_LOCATION);
		click(s.findViewById(tv_sign));
		// The permission is granted but no fix is known, so the first tap ends in the location
		// error toast.
		await(() -> toast().startsWith("location Error")); // no fix yet
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.95);
		fix.setLongitude(116.3);
		// Sets a last known GPS fix, which the next tap uses to check in and fill the location
		// field.
		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		click(s.findViewById(tv_sign));
		awaitToast("打卡成功");
		assertEquals("北京市", text(row(s, listView, tv_username, "王工"), tv_location));
		click(s.findViewById(tv_sign));
		// A second check-in on the same day is refused.
		assertEquals("每天只能打卡一次哦", toast());
		logsFromAYearBack(s);
		// 李工's, yesterday
		assertEquals("北京市海淀区示例园区D区冷冻站", text(row(s, listView, tv_username, "李工"), tv_location));
	}

	@Test
	public void aPastDaysCheckInLeavesTodayOpen() throws Exception {
		SignActivity s = menu(open(ADMIN), tv_sign, SignActivity.class);
		shadowOf(s.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
		logsFromAYearBack(s);
		// Waits for the admin's entry from yesterday; the tap must still ask for a fix, because a
		// past day's check-in does not close today.
		row(s, listView, tv_username, "张工"); // yesterday's
		click(s.findViewById(tv_sign));
		await(() -> toast().startsWith("location Error")); // asks for a fix
	}

	@Test
	public void failedListOrHandoverLeavesNoOneStuck() throws Exception {
		ManageActivity m = open(ADMIN);
		// A non-JSON member list must show the query failure toast and leave no dialog showing.
		fake("UserEnum", "<html>");
		try {
			menu(m, tv_people, PeopleActivity.class);
			awaitToast("查询失败，请稍后再试");
		} finally {
			fake("UserEnum", null);
		}
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		String f = fresh();
		View r = person(f);
		WebserviceThread t = new WebserviceThread("UserDelEqu", new Handler());
		t.setPhone(f); t.setEquname(D); t.setEquid("D0001");
		// The member is removed from D on the server after the row was loaded, so the handover
		// targets a station membership that no longer exists.
		t.run(); // f leaves D before the handover
		try {
			click(r.findViewById(tv_move));
			awaitToast("不存在该设备站");
			// Waits before reading the store, and the admin must still hold the role.
			Thread.sleep(300);
			assertTrue(server().store().membership(ADMIN, "D0001").isadmin);
		} finally {
			// Restores the admin flag whatever happened, so the later tests that log in as this
			// admin still get the role.
			server().store().membership(ADMIN, "D0001").isadmin = true;
		}
	}

	@Test
	public void adminBansLiftsAndHandsOverTheRole() throws Exception {
		String f = fresh();
		View r = person(f);
		assertEquals("王工", text(r, tv_username));
		// A member without a portrait shows the small default icon.
		assertEquals(R.mipmap.iconsmall, shadowOf(((ImageView) r.findViewById(img_icon)).getDrawable()).getCreatedFromResId());
		click(r.findViewById(btn_ban));
		awaitToast("禁用成功");
		// The row's context is the people screen, whose started intents hold the dial and SMS
		// targets.
		ShadowActivity p = shadowOf((Activity) r.getContext());
		click(r.findViewById(btn_phone));
		assertEquals("tel:" + f, p.getNextStartedActivity().getDataString());
		click(r.findViewById(btn_message));
		assertEquals("smsto:" + f, p.getNextStartedActivity().getDataString());
		open(f);
		// The banned member's station choice is refused; the popup is dismissed before the admin
		// opens the list again.
		assertEquals("该设备站被禁用，请选择其他设备站", toast());
		popup().dismiss();
		View r2 = person(f);
		click(r2.findViewById(btn_closeban));
		awaitToast("解除禁用成功");
		try {
			click(r2.findViewById(tv_move));
			// After the handover the local preferences no longer mark the former admin as admin.
			await(() -> !new UserSharedPreferences(r2.getContext()).getIsadmin());
			assertEquals("移交权限成功", toast());
			assertTrue(server().store().membership(f, "D0001").isadmin);
			click(r2.findViewById(btn_ban));
			// Banning is refused on the device, and after a short wait the store shows the member
			// still not banned.
			assertEquals("您不是管理员，暂时无法进行该操作哦", toast());
			Thread.sleep(300);
			assertFalse(server().store().membership(f, "D0001").banned);
		} finally {
			server().store().membership(ADMIN, "D0001").isadmin = true;
		}
		open(f);
		// With the ban lifted, the member can choose the station again.
		assertTrue(toast().startsWith("选择成功"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void portraitIsCroppedAndStored() throws Exception {
		String f = fresh();
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "me.png"))) {
			// A 300 by 200 PNG in the public pictures folder gives the image picker a file to
			// show.
			Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ManageActivity m = open(f);
		View icon = m.findViewById(left_drawer).findViewById(img_icon);
		click(icon);
		ShadowActivity.IntentForResult it = shadowOf(m).getNextStartedActivityForResult();
		ImageGridActivity g = Robolectric.buildActivity(ImageGridActivity.class, it.intent).setup().get();
		// Walks the picker's layout from the content view to its grid; the first image is then
		// tapped.
		ViewGroup grid = (ViewGroup) ((ViewGroup) ((ViewGroup) g.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
		((GridView) grid.getChildAt(0)).performItemClick(null, 0, 0);
		shadowOf(m).receiveResult(it.intent, shadowOf(g).getResultCode(), shadowOf(g).getResultIntent());
		awaitToast("上传头像成功");
		await(() -> {
			SystemClock.sleep(300); // Picasso's batch delay
			return ((ImageView) icon).getDrawable() != null;
		});
		// The stored portrait is 100 pixels wide, both in the drawer after a new login and in the
		// admin's people list.
		assertEquals(100, width(open(f).findViewById(left_drawer).findViewById(img_icon)));
		assertEquals(100, width(person(f).findViewById(img_icon)));
	}
}
