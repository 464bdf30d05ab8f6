/*
 * Login screen that reads a phone number and password, sends them on a background WebserviceThread
 * ("UserLogin") and handles the reply on the main thread through handler. The handler takes the
 * reply text from the thread field and passes it to login(), which parses the JSON. On success it
 * puts the User in the ManageInstance singleton and in UserSharedPreferences, opens ManageActivity
 * and closes itself. The thread and pd fields are shared between onClick and the handler, so the
 * handler always reads the most recently started request.
 */
package com.evtezo.beijingpems;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.evtezo.beijingpems.instance.ManageInstance;
import com.evtezo.beijingpems.pojo.User;
import com.evtezo.beijingpems.utils.T;
import com.evtezo.beijingpems.utils.UserSharedPreferences;
import com.evtezo.beijingpems.utils.WebConsts;
import com.evtezo.beijingpems.utils.WebserviceThread;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity  {
	@BindView(R.id.et_phone)
	EditText et_phone;
	@BindView(R.id.et_password)
	EditText et_password;

	/**
	 * Kept as a field because the handler reads getResult() from it; each login click replaces it
	 * with a new thread.
	 */
	WebserviceThread thread;
	

	String phone,password;

	/**
	 * Stays null until the first normal login; the demo button never creates it, so every dismiss
	 * is guarded by a null check.
	 */
	ProgressDialog pd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ButterKnife.bind(this);
	}

	@OnClick({R.id.btn_login,R.id.tv_join,R.id.tv_forget_pass,R.id.btn_exp})
	public void onClick(View v){
		switch(v.getId()){

		case R.id.tv_forget_pass:
			Intent it=new Intent(this,ForgetPassActivity.class);
			startActivity(it);
			break;
		case R.id.btn_login:
		phone=et_phone.getText().toString();
		password=et_password.getText().toString();
		// Empty input shows a toast and returns before any dialog or network call is started.
		if(phone.equals("")||phone==null){
			T.showShort(this,"请输入手机号");
			return;
		}
		if(password.equals("")||password==null){
			T.showShort(this,"请输入密码");
			return;
		}
		 // Not cancelable, so the user cannot interact until the handler or login() dismisses it.
		 pd= new ProgressDialog(MainActivity.this);
		pd.setMessage("正在登录，请稍候");
		 pd.setCancelable(false);
		pd.show();
			thread=new WebserviceThread("UserLogin",handler);
			thread.setPhone(phone);
			thread.setPassword(password);
			thread.start();

			break;
		case R.id.btn_exp:
			// Demo login sends fixed credentials through the same "UserLogin" path but shows no
			// progress dialog.
			phone=WebConsts.PHONE;
			password="aaa123";
			thread=new WebserviceThread("UserLogin",handler);
			thread.setPhone(phone);
			thread.setPassword(password);
			thread.start();
			break;

		case R.id.tv_join:
			Intent it2=new Intent(this,RegisterActivity.class);
			startActivity(it2);
			break;
		}
	}
	
	/**
	 * Created on the main thread, so handleMessage runs on the UI thread and may touch views and
	 * dialogs directly.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			String result = "";
			switch (msg.what) {
			// request finished
			case WebConsts.MSG_WHAT:
				result = thread.getResult();
				
				// These two strings and null are treated as a failed request; any other text is
				// treated as JSON.
				if ("网络异常".equals(result) || "其他异常".equals(result)||result==null) {
					T.showShort(MainActivity.this, "请求失败，请稍后再试");
					if (pd!=null) {
						pd.dismiss();
					}
				} else {
					Log.e("result",result);
					login(result);
				}
				break;
			}
		};

	};

	private void login(String result) {
		try {
			JSONObject json = new JSONObject(result);
			// getInt throws JSONException when "success" is missing, which lands in the catch
			// below; 0 means success.
			int tag = json.getInt("success");
			if (tag == 0) {
				Gson gson=new Gson();
				ManageInstance.getInstance().user=gson.fromJson(result,User.class);
				// The typed phone and password are written into the parsed user, so the singleton
				// and preferences hold exactly what was sent.
				ManageInstance.getInstance().user.phone=phone;
				ManageInstance.getInstance().phone=phone;
				ManageInstance.getInstance().user.password=password;
				User user=ManageInstance.getInstance().user;
				UserSharedPreferences usp=new UserSharedPreferences(this);
				usp.setUsername(user.username);
				usp.setImage(user.image);
				usp.setPassword(password);
				usp.setPhone(phone);
				usp.commit();
				Log.e("user",ManageInstance.getInstance().user.toString()+"");
				Intent it=new Intent(this,ManageActivity.class);
				startActivity(it);
				if (pd!=null) {
					pd.dismiss();
				} 
				// Finishing removes the login screen from the back stack, so pressing back in
				// ManageActivity does not return here.
				finish();
			}else{
				T.showShort(this,"用户名或密码错误");
				if (pd!=null) {
					pd.dismiss();
				}
			}
		} catch (JSONException e) {

			e.printStackTrace();
			T.showShort(this,"请求失败，请稍后再试");
			if (pd!=null) {
				pd.dismiss();
			}
		}

	}

}
