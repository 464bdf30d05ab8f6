/*
 * Lets the user type an announcement and publish it for their equipment station. Clicking commit
 * sends MessagePublish with the user's phone, station name, text and a type constant. handler
 * checks the reply and passes it to publishMsg, which sets RESULT_CODE and closes the screen on
 * success.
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

public class PublishMsgActivity extends BaseActivity {
	@BindView(R.id.et_reply)
	EditText et_reply;
	String msg;
	WebserviceThread thread;
	/**
	 * Result code given to setResult after a successful publish.
	 */
	private final int RESULT_CODE = 31;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publish_msg);
		ButterKnife.bind(this);
	}

	@OnClick({ R.id.btn_back, R.id.img_commit })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.img_commit:
			msg = et_reply.getText().toString();
			// Empty text is rejected before any request is made.
			if (msg.equals("") || msg == null) {
				T.showShort(PublishMsgActivity.this, "公告不能为空");
			} else {
				thread = new WebserviceThread("MessagePublish", handler);
				thread.setPhone(ManageInstance.getInstance().user.phone);
				thread.setEquname(ManageInstance.getInstance().user.equname);
				thread.setMsg(msg);
				thread.setType(WebConsts.XUNJIAN_MIDDLE);
				thread.start();
			}
			break;
		}
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == WebConsts.MSG_WHAT) {
				// The result comes from the thread carried in msg.obj. A null result or either of
				// the two error strings counts as a failed request.
				String result = ((WebserviceThread) msg.obj).getResult();
				if (!"网络异常".equals(result) && !"其他异常".equals(result) && result != null) {
					Log.e("result", result);
					publishMsg(result);
				} else {
					T.showShort(PublishMsgActivity.this, "请求失败，请稍后再试");
				}
			}
		}
	};

	private void publishMsg(String result) {
		try {
			JSONObject object = new JSONObject(result);
			int success = object.getInt("success");
			// A success value of 0 means the message was published. Any other value keeps the
			// screen open with the text intact, so the user can retry.
			if (success == 0) {
				T.showShort(PublishMsgActivity.this, "发布成功");
				setResult(RESULT_CODE);
				finish();
			} else {
				T.showShort(PublishMsgActivity.this, "发布失败，请稍候再试");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			T.showShort(PublishMsgActivity.this, "请求失败，请稍后再试");
		}
	}

}
