/*
 * Shows one meter from the launching intent and lets the user edit its lower and upper limits,
 * custom name and memo, then sends them with a MeterEditInfo web request. initData fills the
 * fields from the meter. onClick checks the input, disables the commit button and calls
 * meterEditInfo, which starts a WebserviceThread given handler. When handler receives MSG_WHAT, it
 * reads the result from the same thread field. On success it returns RESULT_CODE and closes;
 * otherwise it turns commit back on.
 */
package com.evtezo.beijingpems;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evtezo.beijingpems.instance.ManageInstance;
import com.evtezo.beijingpems.pojo.Meter;
import com.evtezo.beijingpems.utils.T;
import com.evtezo.beijingpems.utils.WebConsts;
import com.evtezo.beijingpems.utils.WebserviceThread;

import org.json.JSONException;
import org.json.JSONObject;

public class MeterInfoActivity extends BaseActivity {

    @BindView(R.id.btn_commit)
    ImageView btnCommit;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.tv_meterid)
    TextView tv_meterid;
    @BindView(R.id.tv_date)
    TextView tv_date;
    @BindView(R.id.et_min)
    EditText et_min;
    @BindView(R.id.et_max)
    EditText et_max;
    @BindView(R.id.et_name)
    EditText et_name;
    @BindView(R.id.et_beizhu)
    EditText et_beizhu;

    /**
     * Read from the "meter" extra in initData without a null check, so the activity needs that
     * extra to start.
     */
    Meter meter;
    /**
     * Set only after the server reports success, so the caller can tell a saved edit from a back
     * press, which finishes without a result.
     */
    private final int RESULT_CODE = 99;
    /**
     * These four hold the raw field text captured on commit; meterEditInfo reads them again when
     * it builds the request.
     */
    String maxvalue;
    String minvalue;
    String customname;
    String metermemo;
    WebserviceThread thread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meter_info);
        ButterKnife.bind(this);
        initData();
    }

    private void initData() {
        meter = (Meter) getIntent().getSerializableExtra("meter");
        tvTitle.setText(meter.metername);
        tv_meterid.setText(meter.meterid);
        tv_date.setText(meter.createtime);

        // A pair of zeros counts as no limits set, so both fields stay empty; if either is nonzero
        // both are shown, e.g. min 0 with max 10 fills both fields.
        if (meter.minvalue != 0 || meter.maxvalue != 0) {
            et_min.setText(meter.minvalue + "");
            et_max.setText(meter.maxvalue + "");
        }
        if (meter.customname != "") {
            et_name.setText(meter.customname);
        }
        if (meter.metermemo != "") {
            et_beizhu.setText(meter.metermemo);
        }
    }

    @OnClick({R.id.btn_commit, R.id.btn_back})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_commit:
                minvalue = et_min.getText().toString();
                maxvalue = et_max.getText().toString();
                customname = et_name.getText().toString();
                metermemo = et_beizhu.getText().toString();
                // Exactly one filled limit is rejected with a toast asking for the other; both
                // empty is allowed and meterEditInfo later sends them as zeros.
                if (!minvalue.equals("") && maxvalue.equals("")) {
                    T.showShort(this, "请输入最大值");
                    break;
                }
                if (minvalue.equals("") && !maxvalue.equals("")) {
                    T.showShort(this, "请输入最小值");
                    break;
                }
                if (!minvalue.equals("") && !maxvalue.equals("")) {
                    // The check only rejects min > max, so equal values pass. For example, min 5
                    // and max 3 is rejected, while 3 and 3 is accepted. A partial number such as a
                    // lone "-" or "." stops the submit with a toast.
                    try {
                        if (Double.parseDouble(minvalue) > Double.parseDouble(maxvalue)) {
                            T.showShort(this, "最小值不能大于最大值");
                            break;
                        }
                    } catch (NumberFormatException e) {
                        T.showShort(this, "请输入正确的数值");
                        break;
                    }
                }

                //此时是传给后台的时候
                btnCommit.setClickable(false);

                // The commit button was just disabled and only handler re-enables it, after a
                // failed reply, so repeat taps do not start another request while this one runs.
                meterEditInfo();

                break;
            default:
                break;
        }
    }

    /**
     * An empty limit is sent as 0, the same pair initData reads as unset. A filled one is parsed
     * with Float.parseFloat, e.g. "12.5" becomes 12.5f. It can only be filled here if onClick
     * already parsed both limits with Double.parseDouble.
     */
    private void meterEditInfo() {
        // Replaces the field, so handler reads the result of this request.
        thread = new WebserviceThread("MeterEditInfo", handler);
        thread.setPhone(ManageInstance.getInstance().user.phone);
        Log.e("修改", meter.meterid + "--" + maxvalue + "--" + minvalue + "--" + customname + "--" + metermemo);
        thread.setMeterid(meter.meterid);
        if (maxvalue.equals("")) {
            thread.setMaxvalue(0);
        } else {
            thread.setMaxvalue(Float.parseFloat(maxvalue));
        }
        if (minvalue.equals("")) {
            thread.setMinvalue(0);
        } else {
            thread.setMinvalue(Float.parseFloat(minvalue));
        }
        thread.setCustomname(customname);
        thread.setMetermemo(metermemo);
        thread.start();
    }

    /**
     * Receives message MSG_WHAT from the WebserviceThread started in meterEditInfo. The two error
     * strings and a null result all count as a failed request.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WebConsts.MSG_WHAT:
                    String result = thread.getResult();
                    if ("网络异常".equals(result) || "其他异常".equals(result) || result == null) {
                        T.showShort(MeterInfoActivity.this, "请求失败，请稍后再试");
                        btnCommit.setClickable(true);
                    } else {
                        Log.e("result", result);
                        try {
                            JSONObject obj = new JSONObject(result);
                            int success = obj.getInt("success");
                            // Any success code other than 0 keeps the screen open and re-enables
                            // commit so the user can retry.
                            if (success == 0) {
                                T.showShort(MeterInfoActivity.this, "提交成功");
                                setResult(RESULT_CODE);
                                finish();
                            } else {
                                T.showShort(MeterInfoActivity.this, "提交失败，请稍后再试");
                                btnCommit.setClickable(true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    };
}
