/*
 * Loads the current user's equipment messages into an XListView and opens one on tap. onCreateView
 * binds the views and starts the first query. A WebserviceThread posts MSG_WHAT back to handler,
 * which drops error replies and passes the JSON to showMsg to build or refill the list and
 * adapter. The field tag links these steps: onRefresh sets it to 1 so showMsg refills the existing
 * list and closes the refresh header, then showMsg puts it back to 0.
 */
package com.evtezo.beijingpems.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.evtezo.beijingpems.MsgInfoActivity;
import com.evtezo.beijingpems.R;
import com.evtezo.beijingpems.adapter.MsgAdapter;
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

/**
 * Message list for XUNJIAN_RIGHT messages from today on. Pull-to-refresh reloads the list; load-more is
 * turned off.
 */
public class RightFragment extends Fragment implements XListView.IXListViewListener, AdapterView.OnItemClickListener{

    View view;

    /**
     * Latest request object; each query replaces it.
     */
    WebserviceThread thread;
    /**
     * Rows backing the adapter; a refresh clears and refills this same list so
     * notifyDataSetChanged can show the new rows.
     */
    List<Message> list;
    /**
     * 0 for a normal load, 1 while a pull-to-refresh waits for its reply.
     */
    int tag;


    @BindView(R.id.listview)
    XListView xListView;

    MsgAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.frag_other, null);
        // Binding has to come before initXListView, which uses xListView.
        ButterKnife.bind(this, view);

        initXListView();

        return view;
    }

    /**
     * Sets the list's pull modes and listeners, then starts the first query, so each new view
     * loads once.
     */
    private void initXListView() {
        xListView.setPullRefreshEnable(true);
        xListView.setPullLoadEnable(false);
        xListView.setAutoLoadEnable(false);
        xListView.setXListViewListener(this);
        xListView.setHeaderDividersEnabled(false);
        xListView.setFooterDividersEnabled(false);
        xListView.setOnItemClickListener(this);

        messageQuery();
    }

    /**
     * 初始化消息查询线程
     */
    public void initThread() {
       // Builds a query object with no start date; setAfter and then startThread act on the thread
       // set here, so both need this call first.
       thread = new WebserviceThread(WebConsts.MESSAGEQUERY, handler);
        thread.setEquname(ManageInstance.getInstance().user.equname);
        thread.setType(WebConsts.XUNJIAN_RIGHT);
    }
    public void setAfter(String start) {
        thread.setAfter(start);
    }

    public void startThread() {
        thread.start();
    }
    /**
     * 查询当天起的消息
     */
    private void messageQuery() {
        // Each query builds a new thread object. The handler reads the result from the thread that
        // sent the reply.
        thread = new WebserviceThread(WebConsts.MESSAGEQUERY, handler);
        thread.setEquname(ManageInstance.getInstance().user.equname);
        thread.setType(WebConsts.XUNJIAN_RIGHT);
        // getDateTime gives midnight at the start of the current day as the lower bound.
        thread.setAfter(WebConsts.getDateTime());
        thread.start();
    }

    /**
     * Expects JSON with an int success and a list array; each element becomes a Message through
     * Gson.
     */
    private void showMsg(String result) {
        try {
            JSONObject object = new JSONObject(result);
            int success = object.getInt("success");
            // success 0 marks a good reply; any other value shows a failure toast.
            if (success == 0) {

                JSONArray array = object.getJSONArray("list");
                // An empty reply replaces list with a new empty list, shown through a new adapter.
                if (array.length() == 0) {
                    T.showShort(getActivity(), "暂无操作日志哦");
                    list = new ArrayList<>();
                    xListView.setAdapter(adapter = new MsgAdapter(list, getActivity()));
                    if (tag == 1) {
                        xListView.stopRefresh();
                        tag = 0;
                    }

                } else {
                    // A first load starts a new list, while a refresh clears the old one in place
                    // so the current adapter still points at it.
                    if (tag == 0) {
                        list = new ArrayList<>();
                    } else if (tag == 1) {
                        if (list == null) {
                            list = new ArrayList<>();
                        } else {
                            list.clear();
                        }
                    }
                    Gson gson = new Gson();
                    for (int i = 0; i < array.length(); i++) {
                        // Gson fills Message's public fields from each element's keys by name.
                        Message msg = gson.fromJson(array.get(i).toString(), Message.class);
                        list.add(msg);
                    }
                    if (tag == 0) {
                        adapter = new MsgAdapter(list, getActivity());
                        xListView.setAdapter(adapter);

                    } else if (tag == 1) {
                        // adapter is still null when a refresh arrives before any load succeeded.
                        if (adapter == null) {
                            adapter = new MsgAdapter(list, getActivity());
                            xListView.setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                        xListView.stopRefresh();
                        tag = 0;
                    }
                }
            } else {
                T.showShort(getActivity(), "查询失败，请稍后再试");

            }
        } catch (JSONException e) {
            // A reply that is not JSON, or lacks success or list, lands here.
            e.printStackTrace();
            T.showShort(getActivity(), "请求失败，请稍后再试");
        }
        // Closes the refresh header on the failure and error paths too; after a successful refresh
        // tag is already 0, so this does nothing.
        if (tag == 1) {
            xListView.stopRefresh();
            tag = 0;
        }
    }

    /**
     * Handler() binds to the Looper of the thread that creates the fragment, so replies posted
     * from request threads are handled there.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case WebConsts.MSG_WHAT:
                    // Once the fragment is detached getActivity is null and the reply is dropped.
                    if (getActivity() == null) {
                        return;
                    }
                    String result = ((WebserviceThread) msg.obj).getResult();

                    // The two error strings and null count as failures; the header is closed and
                    // showMsg is skipped.
                    if ("网络异常".equals(result) || "其他异常".equals(result) || result == null) {
                        T.showShort(getActivity(), "请求失败，请稍后再试");
                        if (tag == 1) {
                            xListView.stopRefresh();
                        }
                        return;
                    }
                    Log.e("result", result);
                    // 处理数据
                    showMsg(result);
                    break;
            }
        }

    };
    /**
     * The worker thread sleeps two seconds, then calls messageQuery off the main thread; the reply
     * still comes back through handler.
     */
    @Override
    public void onRefresh() {
        tag = 1;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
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

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent it = new Intent(getActivity(), MsgInfoActivity.class);
        // position counts the header row of the list, so position 1 reads list index 0; only the
        // message text goes into extra msg.
        it.putExtra("msg", list.get(position - 1).msg);
        startActivity(it);
    }
}
