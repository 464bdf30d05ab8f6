/*
 * Lets an administrator change the enterprise key. On creation it reads the admin flag from
 * UserSharedPreferences. Admins see the key form, and a background EquQueryPasswordEncrypt request
 * caches the current key in preferences through safeCodeHandler; other users only get a notice.
 * Pressing add runs setKeyNew, which checks the three inputs, AES-encrypts the old and new keys
 * and sends EquSetPasswordEncrypt. handler then reads that thread's result and, on success, caches
 * the new key and closes the screen. Both handlers read results from the thread fields, so each
 * field must hold the thread that posted the message.
 */
package com.evtezo.beijingpems;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evtezo.beijingpems.instance.ManageInstance;
import com.evtezo.beijingpems.utils.AESBaseUtil;
import com.evtezo.beijingpems.utils.T;
import com.evtezo.beijingpems.utils.UserSharedPreferences;
import com.evtezo.beijingpems.utils.WebConsts;
import com.evtezo.beijingpems.utils.WebserviceThread;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyActivity extends BaseActivity {

    @BindView(R.id.btn_add)
    Button btn_add;
    @BindView(R.id.relative)
    RelativeLayout relative;
    @BindView(R.id.et_pass_old)
    EditText et_pass_old;
    @BindView(R.id.et_pass_new)
    EditText et_pass_new;
    @BindView(R.id.et_pass_sub)
    EditText et_pass_sub;
    /**
     * Request thread for EquSetPasswordEncrypt, replaced on every valid submit and read back by
     * handler when its reply arrives.
     */
    WebserviceThread thread;
    /**
     * Thread for the current-key query, started only for admins in onCreate and read by
     * safeCodeHandler.
     */
    WebserviceThread safeCodeThread;
    boolean isAdmin;/*是否为管理员*/
    /*企业账号密钥*/
    String safeCode;
    UserSharedPreferences usp;
    Field field;
    DialogInterface anInterface;
    String encryptingNew;
    /**
     * Trimmed form inputs are kept in fields so that handler can store newPassword after a
     * successful reply.
     */
    String newPassword,oldPassword,subPassword;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_key);
        ButterKnife.bind(this);
        /*实例化对象*/
        usp = new UserSharedPreferences(this);
        /*获取是否为管理员*/
        isAdmin = usp.getIsadmin();
        /*是否是管理员登录*/
        if (isAdmin) {
            /*如果是管理员*/
            relative.setVisibility(View.VISIBLE);
            // The query is keyed only by the enterprise name of the user held in ManageInstance,
            // and its reply comes back on the main thread through safeCodeHandler.
            safeCodeThread = new WebserviceThread("EquQueryPasswordEncrypt", safeCodeHandler);
            safeCodeThread.setEquname(ManageInstance.getInstance().user.equname);
            safeCodeThread.start();
        } else {
            // Non-admins stay on the screen with the form left as the layout defines it, and no
            // request is sent.
            T.showShort(this, getString(R.string.key_authority));
        }
    }

    @OnClick({R.id.btn_back, R.id.btn_add})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_add:
                setKeyNew();
                break;
        }
    }

    /**
     * Validates the form and sends the encrypted change request; nothing is sent unless every
     * check passes.
     */
    private void setKeyNew(){
        String password = "KEY_HERE";
        String iv = "IV_HERE_";
        oldPassword = et_pass_old.getText().toString().trim();
        newPassword = et_pass_new.getText().toString().trim();
        subPassword = et_pass_sub.getText().toString().trim();
        // Checks run in order and only the first failure is shown. Since the length check comes
        // first, an empty new key gets the six-digit message rather than the empty-key one. Only
        // the length is tested, so "12ab56" passes this step.
        if (newPassword.length() != 6) {
            T.showShort(KeyActivity.this, "请输入6位数字密钥");
        } else if (oldPassword.equals("")) {
            T.showShort(KeyActivity.this, "请输入原始密钥");
        } else if (newPassword.equals("")) {
            T.showShort(KeyActivity.this, "请输入新密钥");
        } else if (subPassword.equals("")) {
            T.showShort(KeyActivity.this, "请输入确认密钥");
        } else if (!newPassword.equals(subPassword)) {
            T.showShort(KeyActivity.this, "两次秘钥输入不一致");
        } else {
            try {
                // Both keys are encrypted with the same key and IV, so the same input always
                // yields the same ciphertext; any exception from AESBaseUtil is caught below and
                // no request is sent.
                encryptingNew = AESBaseUtil.encryptSrc(newPassword, password, iv);
                //加密
                String encryptingOld = AESBaseUtil.encryptSrc(oldPassword, password, iv);
                // Phone and enterprise name come from the logged-in user in ManageInstance, so
                // that user must be set before this screen opens.
                thread = new WebserviceThread("EquSetPasswordEncrypt", handler);
                thread.setPhone(ManageInstance.getInstance().user.phone);
                thread.setEquname(ManageInstance.getInstance().user.equname);
                thread.setNewpassword(encryptingNew);
                thread.setOldpassword(encryptingOld);
                thread.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*设置密钥*/
    private void setKey() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View view = LayoutInflater.from(this).inflate(R.layout.layout_edittext, null);
        builder.setTitle("设置6位数字密钥").setView(view)
                .setNegativeButton("取消", new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                            field.setAccessible(true);
                            field.set(dialog, true);
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (NoSuchFieldException e) {
                            e.printStackTrace();
                        }
                        KeyActivity.this.finish();
                    }
                }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    anInterface = dialog;
                    field = anInterface.getClass().getSuperclass()
                            .getDeclaredField("mShowing");
                    field.setAccessible(true);
                    field.set(anInterface, false);

                    EditText et_password = (EditText) view.findViewById(R.id.et_password);
                    newPassword = et_password.getText().toString();
                    if (newPassword.length() != 6) {
                        T.showShort(KeyActivity.this, "请输入6位数字密钥");
                    } else {
                        thread = new WebserviceThread("EquSetPasswordEncrypt", handler);
                        thread.setPhone(ManageInstance.getInstance().user.phone);
                        thread.setEquname(ManageInstance.getInstance().user.equname);
                        thread.setNewpassword(encryptingNew);
                        thread.start();
                    }
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

            }
        }).setCancelable(false).show();
    }

    /**
     * Handles the reply to the current-key query. A null result or either of the thread's error
     * strings shows a failure toast; otherwise a JSON reply with success 0 has its password value
     * stored as the safe code and committed.
     */
    Handler safeCodeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WebConsts.MSG_WHAT) {
                String result = safeCodeThread.getResult();
                if ("网络异常".equals(result) || "其他异常".equals(result) || result == null) {
                    T.showShort(KeyActivity.this, "请求失败，请请稍后再试");
                } else {
                    Log.e("result", result + "-");
                    try {
                        JSONObject object = new JSONObject(result);
                        // getInt throws JSONException when success is missing, which is caught
                        // below and leaves the screen without a message.
                        int success = object.getInt("success");
                        if (success == 0) {
                            safeCode = object.getString("password");
                            usp.setSafeCode(safeCode);
                            usp.commit();
                        } else {
                            T.showShort(KeyActivity.this, "未查询到安全码");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };
    /**
     * Handles the change reply. success 0 caches the plain newPassword, not the encrypted form,
     * and closes the screen; -3 reports a non-admin account; any other code is reported as a wrong
     * original key.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WebConsts.MSG_WHAT) {
                String result = thread.getResult();
                if ("网络异常".equals(result) || "其他异常".equals(result) || result == null) {
                    T.showShort(KeyActivity.this, "请求失败，请请稍后再试");
                } else {
                    Log.e("result", result);
                    try {
                        JSONObject object = new JSONObject(result);
                        int success = object.getInt("success");
                        if (success == 0) {
                            T.showShort(KeyActivity.this, "修改密钥成功");
                            // newPassword is read from the field, so it is the value entered at
                            // the submit that started this thread.
                            usp.setSafeCode(newPassword);
                            usp.commit();
                            finish();
                        } else if(success == -3){
                            T.showShort(KeyActivity.this, "您不是管理员哦");
                        } else {
                            T.showShort(KeyActivity.this, "原始秘钥输入错误");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };
}
