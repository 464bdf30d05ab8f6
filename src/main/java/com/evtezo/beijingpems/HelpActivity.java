/*
 * Loads the station's help messages once in onCreate with a MessageQuery request and shows each
 * message's text and time. The answer comes back through handler, which reads it from thread, and
 * showHelp fills the list the adapter holds. A tap hands only the message text to MsgInfoActivity.
 */
package com.evtezo.beijingpems;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.evtezo.beijingpems.instance.ManageInstance;
import com.evtezo.beijingpems.pojo.Message;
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
 * The station's help entries (messages of type HELP_TYPE). A tap opens the whole entry.
 */
public class HelpActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    @BindView(R.id.lv_help)
    ListView lv_help;

    /**
     * Shared with the adapter; it is cleared and refilled in place and never replaced.
     */
    List<Message> list;
    CommonAdapter<Message> adapter;
    WebserviceThread thread;

    /**
     * Uses android.os.Message by its full name because Message here is the imported message class.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (msg.what == WebConsts.MSG_WHAT) {
                String result = thread.getResult();
                // Failure texts from the thread and a null result show a toast and leave the list
                // as it is.
                if ("网络异常".equals(result) || "其他异常".equals(result) || result == null) {
                    T.showShort(HelpActivity.this, "请求失败，请稍后再试");
                } else {
                    Log.e("result", result);
                    showHelp(result);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        ButterKnife.bind(this);
        list = new ArrayList<>();
        adapter = new CommonAdapter<Message>(this, R.layout.item_mymsg, list) {
            @Override
            protected void convert(ViewHolder holder, Message item, int position) {
                holder.setText(R.id.tv_msg, item.msg);
                holder.setText(R.id.tv_time, item.time);
            }
        };
        lv_help.setAdapter(adapter);
        lv_help.setOnItemClickListener(this);
        messageQuery();
    }

    //帮助信息查询
    private void messageQuery() {
        thread = new WebserviceThread("MessageQuery", handler);
        // The station comes from the logged-in user kept by ManageInstance, so that user and its
        // equname must be set before this screen opens.
        thread.setEquname(ManageInstance.getInstance().user.equname);
        thread.setType(WebConsts.HELP_TYPE);
        // The same fixed date is sent as the after value on every query.
        thread.setAfter("2000-01-01");
        thread.start();
    }

    private void showHelp(String result) {
        try {
            JSONObject object = new JSONObject(result);
            int succ = object.getInt("success");
            if (succ == 0) {
                JSONArray array = object.getJSONArray("list");
                list.clear();
                Gson gson = new Gson();
                for (int i = 0; i < array.length(); i++) {
                    // Each element is turned back into JSON text so Gson can map it onto the
                    // Message fields.
                    Message msg = gson.fromJson(array.get(i).toString(), Message.class);
                    list.add(msg);
                }
                adapter.notifyDataSetChanged();
                // An empty but successful answer still clears the list, then tells the user there
                // is no help.
                if (list.size() == 0) {
                    T.showShort(this, "暂无帮助信息");
                }
            } else {
                T.showShort(this, "查询失败，请稍后再试");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @OnClick(R.id.btn_back)
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A plain ListView without header rows, so the position is the list index.
        Intent it = new Intent(this, MsgInfoActivity.class);
        it.putExtra("msg", list.get(position).msg);
        startActivity(it);
    }
}
