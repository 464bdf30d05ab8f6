/*
 * Lets the logged-in user change their password. The three inputs are checked locally, then a
 * UserChangePassword request runs on a WebserviceThread, and the handler passes the reply to
 * changePass. On success the in-memory user and the saved preferences are cleared, MainActivity is
 * started, and this screen finishes with result code 2. A reply code of -2 means the old password
 * was wrong.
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

import com.evtezo.beijingpems.instance.ManageInstance;
import com.evtezo.beijingpems.utils.T;
import com.evtezo.beijingpems.utils.UserSharedPreferences;
import com.evtezo.beijingpems.utils.WebConsts;
import com.evtezo.beijingpems.utils.WebserviceThread;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePassActivity extends BaseActivity {

    @BindView(R.id.et_oldpass)
    EditText et_oldpass;
    @BindView(R.id.et_newpass)
    EditText et_newpass;
    @BindView(R.id.et_newpass2)
    EditText et_newpass2;

    String oldPass;
    String newPass;
    String newPass2;

    WebserviceThread thread;

    /**
     * Passed to setResult after a successful change so the calling screen can tell this outcome
     * apart.
     */
    private final int CHANGEPASS_RESULT=2;
    /**
     * String.matches must match the whole input: 6 to 20 letters or digits, and the two lookaheads
     * reject all-digit and all-letter input. "abc123" passes, while "123456" and "abcdef" fail.
     */
    private String pass_match="^(?![0-9]+$)(?![a-zA-Z]+$)[a-zA-Z0-9]{6,20}";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pass);
        ButterKnife.bind(this);
    }

    @OnClick({R.id.btn_back,R.id.btn_commit})
    public void onClick(View view){
        switch(view.getId()){
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_commit:
                changePassPre();
                break;
        }
    }

    private void changePassPre(){
        // Checks run in a fixed order: old password present, new password present, new password
        // matches the pattern, confirmation present, then both new fields equal. The first check
        // that fails shows its toast and stops; the request is sent only if all pass.
        oldPass=et_oldpass.getText().toString();
        newPass=et_newpass.getText().toString();
        newPass2=et_newpass2.getText().toString();
        if(oldPass.equals("")||oldPass==null){
            T.showShort(this,"请输入旧密码");
        }else{
            if(newPass.equals("")||newPass==null){
                T.showShort(this,"请输入新密码");
            }else{

                if(!newPass.matches(pass_match)){

                    T.showShort(this,"密码必须由6-20位字母和数字组成");

                }else{

                    if(newPass2.equals("")||newPass2==null){
                        T.showShort(this,"请确认新密码");
                    }else{

                        if(!newPass.equals(newPass2)){
                            T.showShort(this,"新密码输入不一致");
                        }else{
                            // The phone number is read from the user held by ManageInstance, so a
                            // user must be logged in.
                            thread=new WebserviceThread("UserChangePassword",handler);
                            thread.setPhone(ManageInstance.getInstance().user.phone);
                            thread.setOldpassword(oldPass);
                            thread.setNewpassword(newPass);
                            thread.start();
                        }

                    }

                }
            }
        }

    }

    /**
     * Only messages whose what equals MSG_WHAT are handled; the result is read from the thread
     * field set in changePassPre.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg){
            // MSG_WHAT: 请求完成
            if(msg.what == WebConsts.MSG_WHAT){
                String result=thread.getResult();
                if("网络异常".equals(result)||"其他异常".equals(result)||result==null){
                    T.showShort(ChangePassActivity.this,"请求失败，请稍后再试");
                }else{
                    Log.e("result",result);
                    changePass(result);
                }
            }
        }
    };

    private void changePass(String result){
        try {
            JSONObject obj=new JSONObject(result);
            int success=obj.getInt("success");
            // Both the in-memory user and the stored preferences are cleared, so the old login is
            // not kept after the change.
            if(success==0){
                ManageInstance.getInstance().user=null;

                UserSharedPreferences usp=new UserSharedPreferences(this);
                usp.clear();
                usp.commit();
                T.showShort(ChangePassActivity.this,"修改密码成功，请重新登陆");
                Intent it=new Intent(this,MainActivity.class);
                this.startActivity(it);

                // setResult must come before finish so the caller receives code 2.
                setResult(CHANGEPASS_RESULT);
                finish();
            }else if(success==-2){
                T.showShort(this,"原密码不正确");
            }else{
                T.showShort(this,"修改密码失败，请稍后再试");
            }
        } catch (JSONException e) {
            // A reply that fails to parse is only logged; the user sees no message.
            e.printStackTrace();
        }
    }

}
