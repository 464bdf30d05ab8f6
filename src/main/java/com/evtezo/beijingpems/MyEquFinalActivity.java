package com.evtezo.beijingpems;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evtezo.beijingpems.instance.ManageInstance;
import com.evtezo.beijingpems.utils.T;
import com.evtezo.beijingpems.utils.WebConsts;
import com.evtezo.beijingpems.utils.WebserviceThread;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户添加设备站，id的方式
 */
public class MyEquFinalActivity extends BaseActivity {
    @BindView(R.id.et_equname)
    EditText et_equname;
    @BindView(R.id.et_equname_num)
    EditText et_equname_num;

    WebserviceThread thread;
    String equNum, equname;
    private final int RESULT_CODE = 41;

    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Only message MSG_WHAT is handled. The result is read from the request that posted this
            // message.
            if (msg.what == WebConsts.MSG_WHAT) {
                String result = ((WebserviceThread) msg.obj).getResult();
                // The two literal strings are failure markers returned as result text. They and
                // null all end in the same toast, and addEqu is not called.
                if ("网络异常".equals(result) || "其他异常".equals(result) || result == null) {
                    T.showShort(MyEquFinalActivity.this, "请求失败，请稍候再试");
                } else {
                    Log.e("result", result);
                    addEqu(result);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myequ_final);
        ButterKnife.bind(this);
        et_equname_num.setInputType(InputType.TYPE_CLASS_PHONE); //电话键盘输入
    }

    @OnClick({R.id.tv_back,R.id.btn_add})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.btn_add:
                equname = et_equname.getText().toString();
                equNum = et_equname_num.getText().toString();
                if (equname.equals("") || equname==null) {
                    T.showShort(this, "请输入设备站名称");
                }else if(equNum.equals("")){
                    T.showShort(this, "请输入设备站编码");
                }else {
                    userAddEqu();
                }

                break;
            default:
                break;
        }
    }

    //用户添加设备站-id
    private void userAddEqu() {
        // Each tap on add starts a new request thread and overwrites the field; the handler reads
        // each reply from its own thread.
        thread = new WebserviceThread("UserAddEquWithId", handler);
        thread.setPhone(ManageInstance.getInstance().user.phone);
        thread.setEquname(equname);
        thread.setEquid(equNum);
        thread.start();
    }

    //解析添加设备站结果
    private void addEqu(String result) {
        try {
            JSONObject object = new JSONObject(result);
            // 0 is success, -2 is an unknown station and -3 is already added; any other value gets
            // the generic failure toast. A body that is not JSON or has no int "success" throws,
            // and gets the same failure toast.
            int succ = object.getInt("success");
            if (succ == 0) {
                T.showShort(this, "加入设备站成功");
                // Result code 41 is set only on success and before finish, so the caller can tell
                // an added station from a back press.
                setResult(RESULT_CODE);
                finish();
            }else if(succ == -2){
                T.showShort(this, "不存在该设备站");
            }else if(succ == -3){
                T.showShort(this, "已添加该设备站，不可重复添加");
            } else {
                T.showShort(this, "加入设备站失败，请稍候再试");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            T.showShort(this, "加入设备站失败，请稍候再试");
        }
    }


}
