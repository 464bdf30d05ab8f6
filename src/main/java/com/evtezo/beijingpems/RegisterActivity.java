/*
 * Collects and checks the first half of a registration: phone, email, password entered twice, and
 * user name. The add button validates the fields in a fixed order and stops at the first failure
 * with a toast. When every check passes, it stores the values in a new User on the shared
 * ManageInstance and opens RegisterFianlActivity for a result. That step reads the same User, and
 * when it returns result code 22 this screen closes too, so both leave the stack together.
 */
package com.evtezo.beijingpems;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evtezo.beijingpems.instance.ManageInstance;
import com.evtezo.beijingpems.pojo.User;
import com.evtezo.beijingpems.utils.T;

public class RegisterActivity extends BaseActivity {

    @BindView(R.id.et_phone)            EditText et_phone;
    @BindView(R.id.et_email)            EditText et_email;
    @BindView(R.id.et_pass1)            EditText et_pass1;
    @BindView(R.id.et_pass2)            EditText et_pass2;
    @BindView(R.id.et_username)         EditText et_username;


    /**
     * Hold the texts from the last add click and are overwritten on every click.
     */
    String phone,
            email,
            password1,
            password2,
            username;

    //验证
    private String phone_match = "^([0-9]{3})\\d{8}$";
    private String email_match = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}";
    /**
     * The two lookaheads reject text made only of digits or only of letters, and the body allows 6
     * to 20 letters or digits. abc123 passes; 123456, abcdef and abc_123 fail.
     */
    private String pass_match = "^(?![0-9]+$)(?![a-zA-Z]+$)[a-zA-Z0-9]{6,20}";
    /**
     * Allows only CJK characters in the range U+4E00 to U+9FA5 and Latin letters, 1 to 20 of them,
     * so Tom passes while Tom1 or a name with a space fails.
     */
    private String name_match = "[\\u4e00-\\u9fa5a-zA-Z]{1,20}";


    /**
     * RESULT_CODE must equal the value RegisterFianlActivity passes to setResult on success, which
     * is 22 in both files.
     */
    private int REQUEST_CODE = 21;
    private int RESULT_CODE = 22;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // Binding needs the layout inflated first, so it must follow setContentView.
        ButterKnife.bind(this);

    }

    @OnClick({R.id.btn_back, R.id.btn_add})
    public void onClick(View v){
        // Inside the add case, each failed check calls break, which leaves the switch, so only the
        // first error is shown and no User is stored.
        switch (v.getId()){
            //返回键
            case R.id.btn_back :
                finish();
                break;
            //保存按钮
            case R.id.btn_add :
                // All five fields are read fresh at click time, before any check runs.
                phone = et_phone.getText().toString();
                email = et_email.getText().toString();
                password1 = et_pass1.getText().toString();
                password2 = et_pass2.getText().toString();
                username = et_username.getText().toString();
                //手机号不能为空
                if(phone.equals("") || phone==null){
                    T.showShort(this, "请输入手机号");
                    break;
                }else
                //手机号为11位数字
                if(!phone.matches(phone_match)){
                    // Reached when phone_match fails. It needs 3 digits plus 8 digits, exactly 11
                    // in all, so 13812345678 passes while 1381234567 or 138-1234-5678 fails.
                    T.showShort(this, "手机号格式不正确");
                    break;
                }
                //邮箱不能为空
                if(email.equals("") || email==null){
                    T.showShort(this, "请输入邮箱");
                    break;
                }else
                //邮箱格式正确
                if(!email.matches(email_match)){
                    T.showShort(this, "邮箱格式不正确");
                    break;
                }
                //密码不能为空
                if(password1.equals("") || password1==null){
                    T.showShort(this, "请输入密码");
                    break;
                }else
                //密码格式正确
                if(!password1.matches(pass_match)){
                    T.showShort(this, "密码必须由6-20位字母和数字组成");
                    break;
                }
                //确认密码
                if(password2.equals("") || password2==null){
                    T.showShort(this, "请确认密码");
                    break;
                }else
                //两次密码相同
                if(!password1.equals(password2)){
                    T.showShort(this, "两次输入的密码不一致");
                    break;
                }
                //用户名
                if(username.equals("") || username==null){
                    T.showShort(this, "请输入用户名");
                    break;
                }else
                //用户名由1-20位中文或英文组成
                if(!username.matches(name_match)){
                    T.showShort(this, "用户名必须由1-20位中文或英文组成");
                    break;
                }

                // Replaces any earlier User on the shared instance. RegisterFianlActivity later
                // reads phone, email, password and username from this same object.
                ManageInstance.getInstance().user = new User();
                User user = ManageInstance.getInstance().user;
                user.phone = phone;
                user.email = email;
                user.password = password1;
                user.username = username;
                Intent it = new Intent(this, RegisterFianlActivity.class);
                // Started for a result so that onActivityResult can close this screen once
                // registration succeeds.
                startActivityForResult(it, REQUEST_CODE);

                break;
            default:
                break;
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Pressing back in the second step, or a failed registration, leaves the result code
        // different from 22, so this screen stays open with its inputs for editing.
        if(requestCode==REQUEST_CODE && resultCode==RESULT_CODE){
            finish();
        }
    }
}
