/*
 * Reads the new password twice, checks it locally and, if it passes, sends a UserResetPassword
 * request on a WebserviceThread with the verified phone. The thread reports back through handler
 * with WebConsts.MSG_WHAT, and the handler reads the answer from the thread field, so that field
 * must hold the thread last started. On success the login screen is brought back and this screen
 * closes. Every other answer only shows a toast.
 */
package com.evtezo.beijingpems;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evtezo.beijingpems.utils.T;
import com.evtezo.beijingpems.utils.WebConsts;
import com.evtezo.beijingpems.utils.WebserviceThread;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Last step of a forgotten password: sets a new password for the phone that ForgetPassActivity
 * verified ("truePhone"), then goes back to the login screen.
 */
public class ForgetPassFinalActivity extends BaseActivity {

    @BindView(R.id.et_newpass)
    EditText et_newpass;
    @BindView(R.id.et_newpass2)
    EditText et_newpass2;

    /**
     * Set in onCreate from the "truePhone" extra; it is null if the extra is missing.
     */
    String phone;
    String newPass;
    String newPass2;

    WebserviceThread thread;

    /**
     * The same rule as ChangePassActivity: 6 to 20 letters or digits, neither all digits nor all
     * letters.
     */
    private String pass_match = "^(?![0-9]+$)(?![a-zA-Z]+$)[a-zA-Z0-9]{6,20}";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pass_final);
        ButterKnife.bind(this);
        phone = getIntent().getStringExtra("truePhone");
    }

    @OnClick({R.id.btn_back, R.id.btn_commit})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_commit:
                resetPassPre();
                break;
        }
    }

    /**
     * Checks in ChangePassActivity's order with its messages; the request is sent only when every
     * check passes.
     */
    private void resetPassPre() {
        newPass = et_newpass.getText().toString();
        newPass2 = et_newpass2.getText().toString();
        // The empty case is tested first so an empty field gets its own message instead of the
        // format one.
        if (newPass.equals("")) {
            T.showShort(this, "请输入新密码");
        } else if (!newPass.matches(pass_match)) {
            T.showShort(this, "密码必须由6-20位字母和数字组成");
        } else if (newPass2.equals("")) {
            T.showShort(this, "请确认新密码");
        } else if (!newPass.equals(newPass2)) {
            T.showShort(this, "新密码输入不一致");
        } else {
            thread = new WebserviceThread("UserResetPassword", handler);
            thread.setPhone(phone);
            thread.setNewpassword(newPass);
            thread.start();
        }
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // MSG_WHAT: 请求完成
            if (msg.what == WebConsts.MSG_WHAT) {
                String result = thread.getResult();
                // The thread's two failure texts and a null result all count as a failed request,
                // and no JSON parsing is tried.
                if ("网络异常".equals(result) || "其他异常".equals(result) || result == null) {
                    T.showShort(ForgetPassFinalActivity.this, "请求失败，请稍后再试");
                } else {
                    Log.e("result", result);
                    resetPass(result);
                }
            }
        }
    };

    private void resetPass(String result) {
        try {
            JSONObject obj = new JSONObject(result);
            int success = obj.getInt("success");
            // The success code decides the outcome: 0 means the reset is done, -2 means the phone
            // is not registered, and any other code is a general failure.
            if (success == 0) {
                T.showShort(this, "密码重置成功，请登录");
                Intent it = new Intent(this, MainActivity.class);
                // CLEAR_TOP finishes the screens above an existing MainActivity, so the
                // forgot-password screens do not stay under the login screen.
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(it);
                finish();
            } else if (success == -2) {
                T.showShort(this, "该手机号未注册");
            } else {
                T.showShort(this, "重置密码失败，请稍后再试");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
