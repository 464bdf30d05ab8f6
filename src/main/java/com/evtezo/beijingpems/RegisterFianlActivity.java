/*
 * Second step of registration: reads a station name and code, then sends them as one
 * UserRegisterWithId request on a WebserviceThread. The request also carries the phone, email,
 * password and user name that RegisterActivity stored on ManageInstance's User. The reply arrives
 * through the handler as a message whose what equals WebConsts.MSG_WHAT, and the handler reads the
 * text from the thread field. It maps the numeric success code to a toast, and only code 0 sets
 * result 22 and closes, which makes RegisterActivity close as well.
 */
package com.evtezo.beijingpems;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evtezo.beijingpems.instance.ManageInstance;
import com.evtezo.beijingpems.pojo.User;
import com.evtezo.beijingpems.utils.T;
import com.evtezo.beijingpems.utils.WebConsts;
import com.evtezo.beijingpems.utils.WebserviceThread;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Second registration step: sends the station name and code together with the User built by
 * RegisterActivity, in one request.
 */
public class RegisterFianlActivity extends BaseActivity {

    @BindView(R.id.et_equal)                EditText et_equal;
    @BindView(R.id.et_equal_num)            EditText et_equal_num;


    String equname,
            equNum;


    WebserviceThread thread;

    /**
     * Must match RESULT_CODE in RegisterActivity, which finishes itself only on this exact value.
     */
    private int RESULT_CODE = 22;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_final);
        ButterKnife.bind(this);



    }


    @OnClick({R.id.tv_back, R.id.btn_add})
    public void onClick(View v){
        switch (v.getId()){
            //返回键
            case R.id.tv_back :
                finish();
                break;
            //保存按钮
            case R.id.btn_add :
                equname = et_equal.getText().toString();
                equNum = et_equal_num.getText().toString();
                // Only empty text is rejected here; a name made of spaces passes.
                if(equname.equals("") || equname==null) {
                    T.showShort(this, "请输入设备站名称");
                    break;
                }
                // The code gets only the empty check, with no format rule.
                if(equNum.equals("")) {
                    T.showShort(this, "请输入设备站编码");
                    break;
                }
                /**************************注册操作**************************/

                User user = ManageInstance.getInstance().user;
                // A new thread is built on each click and kept in the field, because the handler
                // reads its result from that field.
                thread = new WebserviceThread("UserRegisterWithId", handler);
                thread.setPhone(user.phone);
                thread.setEmail(user.email);
                thread.setPassword(user.password);
                thread.setUsername(user.username);
                thread.setEquname(equname);
                thread.setEquid(equNum);
                // start returns at once; the outcome arrives later in handleMessage.
                thread.start();

                break;
            default:
                break;
        }
    }



    /**
     * Created in a field initializer while the activity is built on the main thread, so
     * handleMessage runs there, where the toasts and finish are called.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Only messages with what == MSG_WHAT are handled. The two literal error strings and null
            // all mean the request itself failed.
            if(msg.what == WebConsts.MSG_WHAT){
                String result = thread.getResult();
                if("网络异常".equals(result) || "其他异常".equals(result) || result==null){
                    T.showShort(RegisterFianlActivity.this, "请求失败，请稍后再试");
                }else{
                    Log.e("result",result);

                    try {
                        JSONObject obj = new JSONObject(result);
                        // getInt throws JSONException when the key is missing or not numeric,
                        // which sends control to the catch below.
                        int tag = obj.getInt("success");
                        //返回状态为0则注册成功，无问题
                        if(tag == 0) {
                            T.showShort(RegisterFianlActivity.this, "注册成功，请登录");
                            // setResult must come before finish so that RegisterActivity's
                            // onActivityResult receives code 22.
                            setResult(RESULT_CODE);
                            finish();
                        }
                        //返回状态-2，则不存在该设备站
                        else if(tag == -2){
                            T.showShort(RegisterFianlActivity.this, "不存在该设备站");
                        }
                        //返回状态-3，则该手机号已注册过哦
                        else if(tag == -3){
                            T.showShort(RegisterFianlActivity.this, "该手机号已注册过哦");
                        }else{
                            // Any other code, for example -1, gets the generic failure toast.
                            T.showShort(RegisterFianlActivity.this, "注册失败，请重新尝试");
                        }
                    } catch (JSONException e) {
                        // A JSONException, including a missing "success" key, counts as a failed
                        // registration.
                        e.printStackTrace();
                        T.showShort(RegisterFianlActivity.this, "注册失败，请重新尝试");
                    }
                }
            }
        }
    };


}
