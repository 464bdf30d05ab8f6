/*
 * Sends user feedback text as a MessagePublish request of type WebConsts.FANKUI_TYPE, tagged with
 * the shared user's phone and station name. Each commit builds and starts a new WebserviceThread.
 * When a WebConsts.MSG_WHAT message arrives, the handler reads that thread's result, and
 * publishMsg turns the success code into a toast. The input is cleared only on success.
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
import com.evtezo.beijingpems.utils.T;
import com.evtezo.beijingpems.utils.WebConsts;
import com.evtezo.beijingpems.utils.WebserviceThread;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈
 */
public class SuggestActivity extends BaseActivity {

    /**
     * Feedback text, sent with the user's phone and station as a FANKUI_TYPE message.
     */
    @BindView(R.id.et_suggest)      EditText et_suggest;


    /**
     * Holds the text of the last commit and is read again on every click.
     */
    String suggestion;

    WebserviceThread thread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggest);
        ButterKnife.bind(this);
    }





    /*******************************************点击事件*******************************************/
    @OnClick({R.id.btn_back, R.id.btn_commit})
    public void onClick(View v){
        switch (v.getId()){
            //返回键
            case R.id.btn_back :
                finish();
                break;
            //提交按钮
            case R.id.btn_commit :
                suggestion = et_suggest.getText().toString();
                // Empty text stops here, before any request is built.
                if(suggestion.equals("") || suggestion==null){
                    T.showShort(this, "请输入您的意见或建议");
                    break;
                }
                //进行提交操作
                thread = new WebserviceThread("MessagePublish",this.handler);
                thread.setPhone(ManageInstance.getInstance().user.phone);
                thread.setEquname(ManageInstance.getInstance().user.equname);
                thread.setMsg(suggestion);
                thread.setType(WebConsts.FANKUI_TYPE);
                thread.start();

                break;
            default:
                break;
        }
    }



    /***********************************《1》提交结果*********************************/

    Handler handler =new Handler(){

        @Override
        public void handleMessage(Message msg) {

            //请求返回
            if(msg.what == WebConsts.MSG_WHAT){
                // The two literal error strings and null all mean the request failed, and no JSON
                // parsing is tried.
                String result = thread.getResult();
                if("网络异常".equals(result) || "其他异常".equals(result) || result==null){
                    T.showShort(SuggestActivity.this, "请求失败，请稍后再试");
                }else{
                    Log.e("result", result);
                    publishMsg(result);
                }
            }

        }

    };
    /* 处理提交结果 */
    private void publishMsg(String result) {
        try {
            JSONObject obj = new JSONObject(result);
            // getInt throws when success is missing or not numeric, which is caught below.
            int tag_success = obj.getInt("success");
            //提交成功
            if(tag_success==0){
                T.showShort(this, "反馈成功");
                // The input is cleared only on success, so text from a failed send stays ready to
                // resend.
                et_suggest.setText("");
            }else{
                T.showShort(this, "反馈失败，请稍候再试");
            }
        } catch (JSONException e) {
            // Parse errors are only printed; the user gets no toast in this case.
            e.printStackTrace();
        }
    }





}
