/*
 * Lists the user's messages in a pull-to-refresh list and opens the tapped one in MsgInfoActivity.
 * Every query runs on a WebserviceThread, and handler passes its reply to showMsg, which parses
 * the JSON into Message objects. The field tag carries the request mode from onRefresh to showMsg.
 * A value of 1 means the refresh header must be stopped and the existing list refilled, and 0
 * means list and adapter are rebuilt. A start date chosen in DateSelectActivity repeats the query
 * from that date.
 */
package com.evtezo.beijingpems;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.evtezo.beijingpems.instance.ManageInstance;
import com.evtezo.beijingpems.pojo.Message;
import com.evtezo.beijingpems.utils.T;
import com.evtezo.beijingpems.utils.WebConsts;
import com.evtezo.beijingpems.utils.WebserviceThread;
import com.evtezo.beijingpems.view.XListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyMsgActivity extends BaseActivity implements XListView.IXListViewListener, AdapterView.OnItemClickListener {
    ThisAdapter adapter;
    List<Message> list;
    @BindView(R.id.xlistview)
    XListView xListView;

    /**
     * Holds only the latest request, since each query makes a new thread and overwrites this
     * field; handler reads each reply from the thread carried in msg.obj.
     */
    WebserviceThread thread;
    /**
     * A reply from the date screen is used only when it comes back for request 60 with result code
     * 5.
     */
    private final int REQUEST_CODE = 60;
    private final int DATE_RESULT = 5;

    /**
     * 0 for a plain load, 1 while a pull refresh waits for its reply; handler and showMsg read it
     * to decide whether to stop the header.
     */
    int tag;

    Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (msg.what == WebConsts.MSG_WHAT) {
                String result = ((WebserviceThread) msg.obj).getResult();
                if ("网络异常".equals(result) || "其他异常".equals(result) || result == null) {
                    T.showShort(MyMsgActivity.this, "请求失败，请稍后再试");
                    // A failed request only stops the header here; tag stays 1 until a later reply
                    // reaches showMsg.
                    if (tag == 1) {
                        xListView.stopRefresh();
                    }
                } else {
                    Log.e("result", result);
                    showMsg(result);
                }
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_msg);
        ButterKnife.bind(this);
        initXListView();
        messageQuery();
    }

    //消息查询
    private void messageQuery() {
        // First load and every refresh use the fixed start date 2000-01-01; only onActivityResult
        // sends a chosen date.
        thread = new WebserviceThread("MessageQuery", handler);
        thread.setEquname(ManageInstance.getInstance().user.equname);
        thread.setType(WebConsts.MYMSG_TYPE);
        thread.setAfter("2000-01-01");
        thread.start();
    }

    //消息查询结果
    private void showMsg(String result) {
        try {
            JSONObject object = new JSONObject(result);
            // On success 0 the body must carry a "list" array; a missing array or a non-JSON body
            // throws into the catch, and any other success value gets the query-failed toast.
            int succ = object.getInt("success");
            if (succ == 0) {
                JSONArray array = object.getJSONArray("list");
                // An empty list resets the field and is shown through a new adapter. When it came
                // from a refresh, the header is stopped and tag goes back to 0.
                if (array.length() == 0) {
                    list = new ArrayList<>();
                    xListView.setAdapter(adapter = new ThisAdapter(list, this));
                    if (tag == 1) {
                        xListView.stopRefresh();
                        tag = 0;
                    }

                } else {
                    // A refresh clears the list in place instead of replacing it, because adapter
                    // holds this same list object and notifyDataSetChanged then redraws from it.
                    // For example, 3 old messages and a reply of 5 leave 5 rows, not 8.
                    if (tag == 0 || list == null) {
                        list = new ArrayList<>();
                    } else if (tag == 1) {
                        list.clear();
                    }
                    Gson gson = new Gson();
                    for (int i = 0; i < array.length(); i++) {
                        Message msg = gson.fromJson(array.get(i).toString(), Message.class);
                        list.add(msg);
                    }
                    if (tag == 0) {
                        adapter = new ThisAdapter(list, this);
                        xListView.setAdapter(adapter);
                    } else if (tag == 1) {
                        if (adapter == null) {
                            adapter = new ThisAdapter(list, this);
                            xListView.setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                        xListView.stopRefresh();
                        tag = 0;
                    }
                }
            } else {
                T.showShort(this, "查询失败，请稍后再试");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            T.showShort(this, "请求失败，请稍后再试");
        }
        // Catches the branches that leave tag at 1, such as a nonzero success or a parse error, so
        // a refresh reply that fails still stops the header.
        if (tag == 1) {
            xListView.stopRefresh();
            tag = 0;
        }
    }

    //初始化XListView
    private void initXListView() {
        // Only pull-down refresh is enabled, so onLoadMore has no work to do.
        xListView.setPullRefreshEnable(true); // 可下拉刷新
        xListView.setPullLoadEnable(false);  //不可上拉加载
        xListView.setAutoLoadEnable(false);   //不可自动加载
        xListView.setXListViewListener(this);
        xListView.setHeaderDividersEnabled(false);
        xListView.setFooterDividersEnabled(false);
        xListView.setOnItemClickListener(this);
    }


    @OnClick({R.id.btn_back, R.id.tv_select})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.tv_select:     //筛选日期
                Intent it = new Intent(this, DateSelectActivity.class);
                it.putExtra("type", "xunjian");
                startActivityForResult(it, REQUEST_CODE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRefresh() {
        tag = 1;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on a background thread: it waits 2 seconds, then starts the query from
                    // there. The reply still goes to handler, which was created with the activity
                    // and so handles it on the main thread.
                    Thread.sleep(2000);
                    tag = 1;
                    messageQuery();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    @Override
    public void onLoadMore() {
    }

    /**
     * Keeps the list reference it was given, so MyMsgActivity's changes show after
     * notifyDataSetChanged only while both still point to the same list.
     */
    class ThisAdapter extends BaseAdapter {
        List<Message> list;
        Context context;

        public ThisAdapter(List<Message> list, Context context) {
            this.list = list;
            this.context = context;
        }

        @Override
        public int getCount() {
            return list == null ? 0 : list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row brings its ViewHolder in its tag, so findViewById runs only when a
            // row is first inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_mymsg, null);
                holder = new ViewHolder();
                holder.tv_msg = (TextView) convertView.findViewById(R.id.tv_msg);
                holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.tv_msg.setText(list.get(position).msg);
            holder.tv_time.setText(list.get(position).time);
            return convertView;
        }

        class ViewHolder {
            TextView tv_msg, tv_time;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Repeats the query from the chosen start date without touching tag, so with tag 0 the
        // reply rebuilds list and adapter.
        if (requestCode == REQUEST_CODE && resultCode == DATE_RESULT) {
            String after = data.getStringExtra("after");        //开始日期
            thread = new WebserviceThread("MessageQuery", handler);
            thread.setEquname(ManageInstance.getInstance().user.equname);
            thread.setType(WebConsts.MYMSG_TYPE);
            thread.setAfter(after);
            thread.start();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent it = new Intent(this, MsgInfoActivity.class);
        // position counts the XListView header as row 0, so position 1 reads list index 0.
        it.putExtra("msg", list.get(position-1).msg);
        startActivity(it);
    }
}
