/*
 * Tests the six-digit station key, both on the key screen and on the remote switch screen, where
 * each toggle asks for the key in a dialog before anything is sent. Screens are reached through
 * the imported helpers, and every switch action targets the PUMP row of the switch list. Tests
 * that change the key or a switch state on the shared server restore them, either in finally or by
 * toggling back.
 */
package com.evtezo.beijingpems;

import static com.evtezo.beijingpems.AppTestSupport.*;
import static com.evtezo.beijingpems.PeopleTest.*;
import static com.evtezo.beijingpems.R.id.*;
import static org.junit.Assert.*;

import android.support.v7.app.AlertDialog;
import android.view.*;
import android.widget.*;
import com.evtezo.beijingpems.pojo.Message;
import com.evtezo.beijingpems.utils.UserSharedPreferences;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class KeyTest {
	/**
	 * SEED is the station key as the server stores it and the app caches it, which differs from
	 * the six digits a user types. PUMP names the switch row the tests toggle.
	 */
	static final String SEED = "NpSMlNXXtW1dNwW/e+YxyQ==", PUMP = "2#冷冻泵开关";

	static void form(KeyActivity k, String... keys) {
		int[] ids = {et_pass_old, et_pass_new, et_pass_sub};
		// Old, new and confirm key in that order; btn_add submits.
		for (int i = 0; i < 3; i++) ((EditText) k.findViewById(ids[i])).setText(keys[i]);
		click(k.findViewById(btn_add));
	}

	static SwitchActivity switches(ManageActivity m) {
		click(m.findViewById(btn_remote));
		return next(m, SwitchActivity.class).get();
	}

	static void toggle(SwitchActivity s, String key) throws Exception {
		click(row(s, lv_switch, tv_metername, PUMP).findViewById(btn_switch));
		// The switch asks for the key in this dialog.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(et_password)).setText(key);
		click(d.getButton(AlertDialog.BUTTON_POSITIVE));
	}

	static void awaitState(SwitchActivity s, String state) throws Exception {
		await(() -> state.equals(text(row(s, lv_switch, tv_metername, PUMP), tv_state)));
	}

	@Test
	public void newKeyWorksTheSwitches() throws Exception {
		ManageActivity m = open(ADMIN);
		KeyActivity k = menu(m, tv_key, KeyActivity.class);
		// For ADMIN, the key form inside the relative layout is shown.
		assertEquals(View.VISIBLE, k.findViewById(relative).getVisibility());
		// The form is used only once the app has cached the station's current key.
		await(() -> SEED.equals(new UserSharedPreferences(k).getSafeCode()));
		try {
			form(k, "123456", "654321", "654321");
			awaitToast("修改密钥成功");
			SwitchActivity s = switches(m);
			toggle(s, "123456");
			// After the change, the old key is refused and the new one turns the pump on.
			awaitToast("密钥错误");
			toggle(s, "654321");
			awaitState(s, "开");
		} finally {
			// Puts back the key and the pump's off state for later tests.
			server().store().stationByName(D).key = SEED;
			server().store().meter("D2001-02").state = 0;
		}
	}

	@Test
	public void keyFormRules() throws Exception {
		KeyActivity k = menu(open("13800000002"), tv_key, KeyActivity.class);
		// A non-admin account gets the authority toast and no form.
		assertEquals(k.getString(R.string.key_authority), toast());
		assertEquals(View.GONE, k.findViewById(relative).getVisibility());
		k = menu(open(ADMIN), tv_key, KeyActivity.class);
		// Local checks come first: a five-digit new key, a blank confirm, a mismatch. A wrong
		// original key is then answered asynchronously.
		form(k, "123456", "12345", "12345");
		assertEquals("请输入6位数字密钥", toast());
		form(k, "123456", "654321", "");
		assertEquals("请输入确认密钥", toast());
		form(k, "123456", "654321", "654322");
		assertEquals("两次秘钥输入不一致", toast());
		form(k, "111111", "654321", "654321");
		awaitToast("原始秘钥输入错误");
	}

	@Test
	public void switchesToggleWithTheKey() throws Exception {
		ManageActivity m = open(ADMIN);
		SwitchActivity s = switches(m);
		View r = row(s, lv_switch, tv_metername, PUMP);
		assertEquals("关", text(r, tv_state));
		// The data date begins with a year in the 2000s.
		assertTrue(text(r, tv_datadate).startsWith("20"));
		// A five-digit key is refused at once, with no wait.
		toggle(s, "12345");
		assertEquals("请输入6位数字密钥", toast());
		toggle(s, "123456");
		awaitState(s, "开");
		// Circle child 1 opens the patrol log. After btn_right, its second entry must record that
		// the pump was switched on.
		click(((ViewGroup) m.findViewById(id_menulayout)).getChildAt(1));
		PatrolActivity p = next(m, PatrolActivity.class).get();
		click(p.findViewById(btn_right));
		ListView lv = p.findViewById(listview);
		await(() -> lv.getCount() > 1 && ((Message) lv.getItemAtPosition(1)).msg.contains("打开了" + PUMP));
		// Toggling back leaves the pump off for later tests.
		toggle(s, "123456");
		awaitState(s, "关");
	}
}
