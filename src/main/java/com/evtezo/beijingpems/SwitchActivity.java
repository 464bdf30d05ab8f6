/*
 * Lists the station's meters with their on/off state from a DataQueryCurrent request and lets the
 * user switch one. Two request paths run side by side: thread with handler loads the list, and
 * thread2 with handler2 sends the switch command, each handler reading the result from its own
 * thread field. A switch goes from the row button to the askKey dialog, then meterOnOff, then
 * handler2. On success handler2 reloads the list so the row shows the new state.
 */
package com.evtezo.beijingpems;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.evtezo.beijingpems.instance.ManageInstance;
import com.evtezo.beijingpems.pojo.SwitchInfo;
import com.evtezo.beijingpems.utils.AESBaseUtil;
import com.evtezo.beijingpems.utils.T;
import com.evtezo.beijingpems.utils.WebConsts;
import com.evtezo.beijingpems.utils.WebserviceThread;
import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 远程控制: the station's remote switches with their current state. Turning one on or off asks
 * for the 6-digit station key, which is sent encrypted as KeyActivity encrypts it.
 */
public class SwitchActivity extends BaseActivity {

    @BindView(R.id.lv_switch)
    ListView lv_switch;

    /**
     * Held by the adapter; showSwitch refills it in place.
     */
    List<SwitchInfo> list;
    CommonAdapter<SwitchInfo> adapter;
    WebserviceThread thread;
    /**
     * Separate from thread so that a switch answer and a list answer never read each other's
     * result.
     */
    WebserviceThread thread2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch);
        ButterKnife.bind(this);
        list = new ArrayList<>();
        adapter = new CommonAdapter<SwitchInfo>(this, R.layout.item_switch, list) {
            @Override
            protected void convert(ViewHolder holder, final SwitchInfo info, int position) {
                // The state at bind time decides both the label and the target: a row showing 开
                // offers 关闭 and passes false to askKey.
                final boolean on = isOn(info);
                holder.setText(R.id.tv_metername, info.metername);
                holder.setText(R.id.tv_state, on ? "开" : "关");
                holder.setTextColor(R.id.tv_state, getResources()
                        .getColor(on ? R.color.colorSwitchOn : R.color.colorTextSecond));
                // Every 'T' in the data time is replaced by a space; a null time shows as empty.
                holder.setText(R.id.tv_datadate, info.datadate == null ? "" : info.datadate.replace('T', ' '));
                // The button offers the opposite of the current state.
                Button btn_switch = holder.getView(R.id.btn_switch);
                btn_switch.setText(on ? "关闭" : "开启");
                btn_switch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        askKey(info, !on);
                    }
                });
            }
        };
        lv_switch.setAdapter(adapter);
        querySwitch();
    }

    //查询开关状态
    private void querySwitch() {
        thread = new WebserviceThread("DataQueryCurrent", handler);
        // The phone and station come from the logged-in user in ManageInstance, which must be set
        // before this screen opens.
        thread.setPhone(ManageInstance.getInstance().user.phone);
        thread.setEquname(ManageInstance.getInstance().user.equname);
        thread.setCustomname("");
        thread.start();
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WebConsts.MSG_WHAT) {
                String result = thread.getResult();
                // Failure texts and a null result only show a toast; the list keeps its last
                // contents.
                if ("网络异常".equals(result) || "其他异常".equals(result) || result == null) {
                    T.showShort(SwitchActivity.this, "请求失败，请稍后再试");
                } else {
                    Log.e("result", result);
                    showSwitch(result);
                }
            }
        }
    };

    private void showSwitch(String result) {
        try {
            JSONObject object = new JSONObject(result);
            int success = object.getInt("success");
            if (success == 0) {
                JSONArray array = object.getJSONArray("list");
                // The adapter holds this list, so it is refilled in place.
                list.clear();
                Gson gson = new Gson();
                for (int i = 0; i < array.length(); i++) {
                    SwitchInfo info = gson.fromJson(array.get(i).toString(), SwitchInfo.class);
                    list.add(info);
                }
                adapter.notifyDataSetChanged();
                // A successful answer with no rows empties the list and says there are no
                // remote-control devices.
                if (list.size() == 0) {
                    T.showShort(this, "暂无远程控制设备");
                }
            } else {
                T.showShort(this, "查询失败，请稍后再试");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static boolean isOn(SwitchInfo info) {
        // Only a data value of 1 counts as on; any other value is shown as off.
        return info.data == 1;
    }

    /**
     * Asks for the station key; the switch is turned to onOff only with a key of 6 characters.
     * A wrong length keeps the dialog open.
     */
    private void askKey(final SwitchInfo info, final boolean onOff) {
        final View view = LayoutInflater.from(this).inflate(R.layout.layout_edittext, null);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle((onOff ? "开启" : "关闭") + info.metername + "，请输入6位数字密钥")
                .setView(view)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("确定", null)
                .create();
        dialog.show();
        // Set after show so that a wrong key does not close the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText et_password = (EditText) view.findViewById(R.id.et_password);
                // Only the length is checked here, after spaces are trimmed, so any six characters
                // go through; the server's -2 answer reports a wrong key.
                String key = et_password.getText().toString().trim();
                if (key.length() != 6) {
                    T.showShort(SwitchActivity.this, "请输入6位数字密钥");
                } else {
                    // The dialog closes before the request starts, so after a wrong key the user
                    // must tap the row button again.
                    dialog.dismiss();
                    meterOnOff(info, onOff, key);
                }
            }
        });
    }

    //开关操作
    private void meterOnOff(SwitchInfo info, boolean onOff, String key) {
        String password = "KEY_HERE";
        String iv = "IV_HERE_";
        try {
            // The typed key is encrypted with AESBaseUtil; if that throws, no request is sent and
            // the user sees 操作失败.
            String encrypting = AESBaseUtil.encryptSrc(key, password, iv);
            thread2 = new WebserviceThread("MeterOnOffWithPassword", handler2);
            thread2.setPhone(ManageInstance.getInstance().user.phone);
            thread2.setMeterid(info.meterid);
            // onOff is the target state fixed when the row was bound, not read again from the
            // list.
            thread2.setOnOff(onOff);
            thread2.setPassword(encrypting);
            thread2.start();
        } catch (Exception e) {
            e.printStackTrace();
            T.showShort(this, "操作失败");
        }
    }

    Handler handler2 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WebConsts.MSG_WHAT) {
                String result = thread2.getResult();
                if ("网络异常".equals(result) || "其他异常".equals(result) || result == null) {
                    T.showShort(SwitchActivity.this, "请求失败，请稍后再试");
                } else {
                    Log.e("result", result);
                    try {
                        JSONObject object = new JSONObject(result);
                        int success = object.getInt("success");
                        // Code 0 means done and the list is queried again, -2 means a wrong key,
                        // and any other code is a general failure.
                        if (success == 0) {
                            T.showShort(SwitchActivity.this, "操作成功");
                            querySwitch();
                        } else if (success == -2) {
                            T.showShort(SwitchActivity.this, "密钥错误");
                        } else {
                            T.showShort(SwitchActivity.this, "操作失败");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    @OnClick(R.id.btn_back)
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
        }
    }
}
