/*
 * Drives the account screens end to end against the in-process HvacServer: two-step registration,
 * login, visitor mode, log-out, password change and the SMS-code password reset. Most checks go
 * through checks. It fills a screen's fields from a flat list of rows and compares the toast each
 * submit shows, waiting in toastOf for replies that arrive on other threads. register keeps both
 * registration screens in fields, so a test can hand the final screen's result back to the first.
 * Registered phones stay on the server for the rest of the JVM, and the tests that register each
 * use a different one.
 */
package com.evtezo.beijingpems;

import static com.evtezo.beijingpems.AppTestSupport.*;
import static com.evtezo.beijingpems.utils.WebConsts.TIPS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.support.v7.app.AlertDialog;
import android.view.*;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * U is a phone that passes the format check, PW is the toast every bad password gets, OK is
     * the toast of a finished registration, and STN is a station name that registers together with
     * code Y0003.
     */
    static final String U = "13900004099", PW = "密码必须由6-20位字母和数字组成", OK = "注册成功，请登录", STN = "远洋测试设备站";
    /**
     * FORM follows the first registration screen. In registerRules, field index 0 is the phone, 1
     * the email, 2 and 3 the two passwords and 4 the user name. NEW holds the two new-password
     * fields of the reset screen.
     */
    static final int[] FORM = {R.id.et_phone, R.id.et_email, R.id.et_pass1, R.id.et_pass2, R.id.et_username},
            NEW = {R.id.et_newpass, R.id.et_newpass2};
    /**
     * Set by register and read afterwards, so a test can hand fin's result code to reg and check
     * that both finish.
     */
    RegisterActivity reg;
    RegisterFianlActivity fin;

    /** The toast of a click or of its request. */
    static String toastOf(View v) throws Exception {
        // Counting toasts rather than comparing text means a toast equal to the previous one still
        // counts as new. The wait ends only once this click, or the reply to its request, has
        // shown one.
        int n = ShadowToast.shownToastCount();
        click(v);
        await(() -> ShadowToast.shownToastCount() > n);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Rows: fields, then the toast. */
    static void checks(Activity a, int button, int[] ids, String... rows) throws Exception {
        // Each group holds one text per id, then the expected toast, so the step is ids.length +
        // 1. With two ids, "", "Y0003" and the name prompt form one group. Every field is
        // rewritten for each group, so no value carries over from the row before.
        for (int r = 0; r < rows.length; r += ids.length + 1) {
            for (int i = 0; i < ids.length; i++) ((TextView) a.findViewById(ids[i])).setText(rows[r + i]);
            assertEquals(rows[r + ids.length], toastOf(a.findViewById(button)));
        }
    }

    static MainActivity main() throws Exception {
        // The server must be up and hvac.endpoint set before MainActivity is built.
        server();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static SharedPreferences prefs(Activity a) {
        // The tests read username and equname from this file and expect it to be empty after
        // log-out.
        return a.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
    }

    /** Registers from tv_join (password abc123). */
    void register(String phone, String... rows) throws Exception {
        // Fills the first screen with a fixed valid email, password and user name. next fails
        // unless that screen went on to RegisterFianlActivity, so the given phone must pass the
        // first screen's checks. The rows then go to the station name and code fields of the final
        // screen.
        MainActivity main = main();
        click(main.findViewById(R.id.tv_join));
        reg = next(main, RegisterActivity.class).get();
        String[] form = {phone, "w@ex.cn", "abc123", "abc123", "王工"};
        for (int i = 0; i < 5; i++) ((TextView) reg.findViewById(FORM[i])).setText(form[i]);
        click(reg.findViewById(R.id.btn_add));
        fin = next(reg, RegisterFianlActivity.class).get();
        checks(fin, R.id.btn_add, new int[] {R.id.et_equal, R.id.et_equal_num}, rows);
    }

    @Test
    public void registerClosesBothScreensAndTheAccountLogsIn() throws Exception {
        // An empty name and an empty code each get their own prompt. A wrong code with the right
        // name, and the right code with a wrong name, both get the same not-found toast; only STN
        // with Y0003 registers.
        register("13900004001", "", "Y0003", "请输入设备站名称", STN, "", "请输入设备站编码",
                STN, "P0002", "不存在该设备站", "无此设备站", "Y0003", "不存在该设备站", STN, "Y0003", OK);
        assertTrue(fin.isFinishing());
        // Robolectric does not pass results between activities, so the final screen's result code
        // is handed to the register screen by hand, and reg must finish on it.
        shadowOf(reg).receiveResult(new Intent(reg, RegisterFianlActivity.class), shadowOf(fin).getResultCode(), null);
        assertTrue(reg.isFinishing());
        // Logging in with the new phone shows that the server kept the account.
        login("13900004001", "abc123");
    }

    @Test
    public void registerRules() throws Exception {
        RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Each triple is a FORM index, the bad text put there and the expected toast; for example
        // "3", "" and the confirm prompt blanks only the confirm field. The password triples
        // change only the first field and still get PW rather than the mismatch toast, so the
        // format is checked before the two passwords are compared.
        String[] bad = {"0", "1390000409", "手机号格式不正确", "1", "w@ex", "邮箱格式不正确", "2", "123456", PW,
                "2", "abcdef", PW, "2", "abc12", PW, "2", "abc123abc123abc123abc", PW, "3", "", "请确认密码",
                "3", "abc124", "两次输入的密码不一致", "4", "王工2", "用户名必须由1-20位中文或英文组成"}; // field, text, toast
        for (int b = 0; b < bad.length; b += 3) {
            // A valid form with the expected toast appended as a sixth entry, which is the shape
            // checks needs for one group.
            String[] row = {U, "w@ex.cn", "abc123", "abc123", "王工", bad[b + 2]};
            row[Integer.parseInt(bad[b])] = bad[b + 1];
            checks(r, R.id.btn_add, FORM, row);
        }
        // None of the bad forms got as far as starting the final screen.
        assertNull(shadowOf(r).getNextStartedActivity());
        // The phone that logOutAsksThenClearsThePrefs logs in with is already on the server. The
        // first screen lets it through, and only the final submit reports it as registered.
        register("13800000002", STN, "Y0003", "该手机号已注册过哦");
    }

    @Test
    public void visitorModeGuardsModules() throws Exception {
        MainActivity main = main();
        click(main.findViewById(R.id.btn_exp));
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        ManageActivity m = next(main, ManageActivity.class).windowFocusChanged(true).get();
        // In visitor mode the app picks station D by itself and stores its name. The station popup
        // that chooseStation waits for never appears.
        await(() -> "示例园区冷冻站D区设备站".equals(prefs(m).getString("equname", "")));
        assertNull(popup());
        View menu = m.getSupportFragmentManager().findFragmentByTag("menu").getView();
        // Both station-name labels, on the screen and in the menu fragment, stay hidden for a
        // visitor.
        assertEquals(View.GONE, m.findViewById(R.id.tv_equname).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.tv_equname).getVisibility());
        click(m.findViewById(R.id.btn_mine));
        ViewGroup circle = m.findViewById(R.id.id_menulayout);
        // Entries below 2 are not view ids but child positions in the circular menu, so 0 and 1
        // test its first two items. Every entry must answer with TIPS.
        for (int id : new int[] {R.id.btn_remote, R.id.tv_sign, R.id.tv_mymsg, R.id.tv_people, R.id.tv_key,
                R.id.tv_change_pass, R.id.tv_help, R.id.img_icon, 0, 1}) {
            assertEquals(TIPS, toastOf(id < 2 ? circle.getChildAt(id) : m.findViewById(id)));
        }
        // None of the guarded entries started a screen.
        assertNull(shadowOf(m).getNextStartedActivity());
        // Expected screens for circle children 2 to 7, then tv_suggest. getNextStartedActivity
        // consumes each intent, so each click is checked against its own start.
        String[] opens = {"COPListener", "LineListener", "LineListener", "LineListener", "BarListener", "BarListener",
                "Suggest"};
        for (int i = 0; i < 7; i++) {
            click(i < 6 ? circle.getChildAt(i + 2) : m.findViewById(R.id.tv_suggest));
            assertEquals("." + opens[i] + "Activity", shadowOf(m).getNextStartedActivity().getComponent().getShortClassName());
        }
        click(m.findViewById(R.id.tv_exist));
        // Log-out asks first, so the click only shows a dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void logOutAsksThenClearsThePrefs() throws Exception {
        ManageActivity m = login("13800000002", "abc123").get();
        // The negative button runs first, and the checks at the top of the second pass show it
        // left the prefs and the screen alone. The positive button then clears the prefs, finishes
        // the screen and opens MainActivity.
        for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            assertEquals("李工", prefs(m).getString("username", ""));
            assertFalse(m.isFinishing());
            click(m.findViewById(R.id.tv_exist));
            click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button));
        }
        assertTrue(prefs(m).getAll().isEmpty());
        assertTrue(m.isFinishing());
        next(m, MainActivity.class);
    }

    @Test
    public void changePasswordLogsOutAndTheNewOneLogsIn() throws Exception {
        register("13900004002", STN, "Y0003", OK);
        ManageActivity m = login("13900004002", "abc123").get();
        click(m.findViewById(R.id.tv_change_pass));
        ChangePassActivity cp = next(m, ChangePassActivity.class).get();
        // Each line gives old, new and confirm, then the toast: a bad format, a blank confirm, a
        // mismatch, a wrong old password, then success.
        checks(cp, R.id.btn_commit, new int[] {R.id.et_oldpass, R.id.et_newpass, R.id.et_newpass2},
                "abc123", "123456", "123456", PW, "abc123", "abc456", "", "请确认新密码", "abc123", "abc456", "abc457", "新密码输入不一致",
                "abc999", "abc456", "abc456", "原密码不正确", "abc123", "abc456", "abc456", "修改密码成功，请重新登陆");
        assertTrue(cp.isFinishing());
        next(cp, MainActivity.class);
        // The result is delivered to ManageActivity by hand; it must finish, and the prefs must
        // already be cleared.
        shadowOf(m).receiveResult(new Intent(m, ChangePassActivity.class), shadowOf(cp).getResultCode(), null);
        assertTrue(m.isFinishing());
        assertTrue(prefs(m).getAll().isEmpty());
        login("13900004002", "abc456");
    }

    /** Taps tv_code; returns the code the SMS log shows. */
    static String sendCode(ForgetPassActivity f) throws Exception {
        // Cleared so that the first SMS log entry is the one this tap writes.
        ShadowLog.clear();
        TextView tv = f.findViewById(R.id.tv_code);
        assertEquals("验证码发送成功", toastOf(tv));
        assertFalse(tv.isClickable());
        // Waiting for one countdown tick shows the timer runs. It is then cancelled so it stops
        // firing during the rest of the test.
        await(() -> tv.getText().toString().equals("59秒后重新获取"));
        f.timer.cancel();
        String sms = ShadowLog.getLogsForTag("SMS").get(0).msg;
        assertTrue(sms, sms.matches("to " + f.et_phone.getText() + ", template 121129, datas \\[\\d{4}\\]"));
        // Takes the four digits between the brackets: for a log ending "datas [4821]", the
        // substring from length - 5 to length - 1 is "4821".
        return sms.substring(sms.length() - 5, sms.length() - 1);
    }

    @Test
    public void forgottenPasswordIsResetWithTheSmsCode() throws Exception {
        register("13900004003", STN, "Y0003", OK);
        MainActivity main = main();
        click(main.findViewById(R.id.tv_forget_pass));
        ForgetPassActivity f = next(main, ForgetPassActivity.class).get();
        f.et_phone.setText("13900004003");
        f.et_code.setText(sendCode(f));
        click(f.findViewById(R.id.btn_next));
        ForgetPassFinalActivity ff = next(f, ForgetPassFinalActivity.class).get();
        // Moving on to the final screen closes the phone-and-code screen.
        assertTrue(f.isFinishing());
        checks(ff, R.id.btn_commit, NEW, "abcdef", "abcdef", PW, "xyz789", "", "请确认新密码",
                "xyz789", "xyz788", "新密码输入不一致", "xyz789", "xyz789", "密码重置成功，请登录");
        next(ff, MainActivity.class);
        login("13900004003", "xyz789");
    }

    @Test
    public void forgottenPasswordRules() throws Exception {
        server();
        ForgetPassActivity f = Robolectric.buildActivity(ForgetPassActivity.class).setup().get();
        int[] form = {R.id.et_phone, R.id.et_code};
        // btn_next is pressed before any code was requested.
        checks(f, R.id.btn_next, form, U, "1234", "您还没有获取验证码哦");
        // A ten-digit phone is refused when a code is asked for.
        checks(f, R.id.tv_code, form, "1390000409", "1234", "请输入正确的手机号");
        f.et_phone.setText(U);
        String code = sendCode(f);
        SharedPreferences p = prefs(f);
        // "pre" holds the send time in milliseconds, so moving it back ages the code without
        // waiting.
        p.edit().putLong("pre", p.getLong("pre", 0) - 4 * 60000).commit(); // the code went out 4 minutes ago
        // Any code but the real one: "1000", or "1001" when the real one is "1000".
        checks(f, R.id.btn_next, form, U, code.equals("1000") ? "1001" : "1000", "验证码输入错误");
        p.edit().putLong("pre", p.getLong("pre", 0) - 2 * 60000).commit();
        // Six minutes after sending, even the right code is refused as expired.
        checks(f, R.id.btn_next, form, U, code, "验证码已过期，请重新获取");
    }
}
