/*
 * Carries out the phone check of a password reset. Requesting a code checks for an 11-digit
 * number, makes a random 4-digit code, sends it by SMS on a background thread, and starts a
 * 60-second countdown on the button. A successful send stores the code and an isChecked flag in
 * UserSharedPreferences and remembers the number. Next checks the inputs and that a code was sent
 * within five minutes, then compares the input with the stored code before opening
 * ForgetPassFinalActivity. SMS results and countdown ticks both reach the UI through handler.
 */
package com.evtezo.beijingpems;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.cloopen.rest.sdk.CCPRestSDK;
import com.evtezo.beijingpems.utils.T;
import com.evtezo.beijingpems.utils.UserSharedPreferences;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class ForgetPassActivity extends BaseActivity {
    /**
     * When ForgetPassFinalActivity returns RESULT_CODE for this request code, this screen closes
     * as well.
     */
    private final int REQUEST_CODE = 50;
    private final int RESULT_CODE = 51;

    @BindView(R.id.et_phone)
    EditText et_phone;
    @BindView(R.id.tv_code)
    TextView tvCode;
    @BindView(R.id.et_code)
    EditText et_code;

    /**
     * Seconds left before a new code may be requested; handler case 1 shows it and then decrements
     * it.
     */
    int count = 60;
    Timer timer;
    /**
     * Code from the latest request; it is saved to preferences only after the SMS reports success.
     */
    String ranCode;
    ForgetPassActivity instance;
    String phone;
    UserSharedPreferences usp;
    /**
     * Set only in the success branch of handler, so the number passed on is the one the code went
     * to, even if the field is edited later.
     */
    String truePhone; //正确验证号码的手机号
    String code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pass);
        ButterKnife.bind(this);
        instance = this;

        usp = new UserSharedPreferences(instance);
    }

    @OnClick({R.id.btn_back, R.id.tv_code, R.id.btn_next})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.tv_code:
                phone = et_phone.getText().toString();
                if (phone.length() != 11 || phone == null) {
                    T.showShort(this, "请输入正确的手机号");
                } else {
                    ranCode = getRandomCode();
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            // The "pre" timestamp starts the five-minute validity window before
                            // the send is tried.
                            usp.setTimes("pre",System.currentTimeMillis());
                            CCPRestSDK restAPI = new CCPRestSDK();
                            restAPI.init("sandboxapp.cloopen.com", "8883");// 初始化服务器地址和端口
                            restAPI.setAccount("YOUR_ACCOUNT_SID", "YOUR_AUTH_TOKEN");// 初始化主账号名称和主账号令牌
                            restAPI.setAppId("YOUR_APP_ID");// 初始化应用ID
                            // Sends a templated SMS with the code as its only parameter; the SDK's
                            // result map goes to handler with what 0.
                            HashMap<String, Object> result = restAPI.sendTemplateSMS(phone, "121129", new String[]{ranCode});
                            Message msg = new Message();
                            msg.obj = result;
                            msg.what = 0;
                            handler.sendMessage(msg);
                        }
                    };
                    thread.start();


                    // The task runs at once and then every 1000 ms, posting 1 while count is above
                    // 0 and 2 when it reaches 0; starting at 60, the label counts 60 down to 1,
                    // and then the timer stops and the button is enabled again.
                    tvCode.setText("60秒后重新获取");
                    tvCode.setClickable(false);
                    count = 60;
                    timer = new Timer();
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            Message msg = new Message();
                            if (count > 0) {
                                msg.what = 1;
                            } else {
                                msg.what = 2;
                            }
                            handler.sendMessage(msg);
                        }
                    };
                    timer.schedule(task, 0, 1000);
                }
                break;
            case R.id.btn_next:
                phone = et_phone.getText().toString();
                code = et_code.getText().toString();
                if (phone.length() != 11 || phone == null) {
                    T.showShort(this, "请输入正确的手机号");
                } else {
                    if (code.length() != 4 || code == null) {
                        T.showShort(this, "请输入验证码");
                    } else {
                        //点击下一步时，如果未点击过获取验证码，停留在此界面
                        if (!usp.getIsChecked("isChecked")) {
                            T.showShort(instance, "您还没有获取验证码哦");
                        } else {
                            // Elapsed time is the "next" stamp minus the "pre" stamp; the limit is
                            // 5*60*1000 = 300000 ms, so a check 301 seconds after sending counts
                            // as expired.
                            usp.setTimes("next",System.currentTimeMillis());
                            //两次点击时间差，判断是否超过5分钟。超过，提示重新获取
                            long times = usp.getTimes("next") - usp.getTimes("pre");
                            Log.e("times", "--" + times / 1000 / 60 + "--");
                            if (times > 5 * 60 * 1000) {
                                T.showShort(instance, "验证码已过期，请重新获取");
                            } else {
                                UserSharedPreferences usp = new UserSharedPreferences(instance);
                                // Compares the input with the code stored on a successful send; a
                                // match deletes it and resets both stamps and the flag, so the
                                // same code cannot be used again.
                                if (usp.getCode().equals(code)) {
                                    usp.delCode();
                                    Intent it = new Intent(this, ForgetPassFinalActivity.class);
                                    it.putExtra("truePhone", truePhone);
                                    startActivity(it);
                                    usp.setTimes("pre", 0);
                                    usp.setTimes("next", 0);
                                    usp.setIsChecked("isChecked",false);
                                    finish();
                                } else {
                                    T.showShort(instance, "验证码输入错误");
                                }
                            }

                        }
                    }
                }
                break;
        }
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
                    // Only the status code "000000" is treated as a successful send; any other
                    // result shows the SDK's statusMsg and stores nothing.
                    if ("000000".equals(result.get("statusCode"))) {
                        T.showShort(instance, "验证码发送成功");
                        usp.setCode(ranCode);
                        usp.setIsChecked("isChecked",true);
                        truePhone = phone;
                    } else {
                        T.showShort(instance, "" + result.get("statusMsg"));
                    }
                    break;
                case 1:
                    tvCode.setText(count + "秒后重新获取");
                    count--;
                    break;
                case 2:
                    // Stops the ticks, because the task keeps posting 2 once count has reached 0.
                    timer.cancel();
                    tvCode.setText("点击获取验证码");
                    tvCode.setClickable(true);
                    break;
            }
        }
    };

    private String getRandomCode() {
        // 1000 plus nextInt(9000) lies between 1000 and 9999, so the code always has the four
        // digits that Next checks for.
        return "" + (1000 + new SecureRandom().nextInt(9000));
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE && resultCode == RESULT_CODE)
            finish();
    }
}
