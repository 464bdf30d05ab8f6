/*
 * Shows a message list in an XListView, loaded from the "MessageQuery" web service for the user's
 * equipment name and type XUNJIAN_MIDDLE. The field tag tells a first load (0) from a refresh (1).
 * showMsg either builds a new list and adapter or clears and re-fills the existing list, then ends
 * the refresh and resets tag. A refresh starts on a pull-down, after a two-second delay, or when
 * PublishMsgActivity returns RESULT_CODE. A row click opens MsgInfoActivity with that message's
 * text.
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
import butterknife.OnClick;

import com.google.gson.Gson;
import com.evtezo.beijingpems.MsgInfoActivity;
import com.evtezo.beijingpems.PublishMsgActivity;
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
 * 中间Fragment，消息
 */

public class MiddleFragment extends Fragment implements XListView.IXListViewListener,AdapterView.OnItemClickListener{
    @BindView(R.id.listview)
    XListView xListView;
    View view;
    List<Message>list;
    MsgAdapter adapter;

    WebserviceThread thread;
    /**
     * 0 means the first load, 1 means a refresh. showMsg sets it back to 0; the handler's failure
     * path only stops the refresh animation.
     */
    int tag;

    private final int REQUEST_CODE=30;
    private final int RESULT_CODE=31;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.frag_middle, null);
        ButterKnife.bind(this,view);

        initXListView();
        return view;
    }

    /**
     * 初始化XListView
     */
    private void initXListView() {
        xListView.setPullRefreshEnable(true);   //允许下拉刷新
            xListView.setPullLoadEnable(false);//不允许上拉更新
        xListView.setAutoLoadEnable(false);
        xListView.setXListViewListener(this);
        xListView.setHeaderDividersEnabled(false);
        xListView.setFooterDividersEnabled(false);
        xListView.setOnItemClickListener(this);
        messageQuery();
    }

    /**
     * 初始化查询线程，不启动
     */
    public void initThread(){
        thread = new WebserviceThread("MessageQuery", handler);
        thread.setEquname(ManageInstance.getInstance().user.equname);
        thread.setType(WebConsts.XUNJIAN_MIDDLE);
    }
    public void setAfter(String time){
        thread.setAfter(time);
    }
    public void startThread(){
        thread.start();
    }

    /**
     * 消息查询接口
     */
    private void messageQuery() {
        thread = new WebserviceThread("MessageQuery", handler);
        thread.setEquname(ManageInstance.getInstance().user.equname);
        thread.setType(WebConsts.XUNJIAN_MIDDLE);

        // A fixed value here, unlike setAfter(String), which lets the caller choose.
        thread.setAfter("2000-01-01");
        thread.start();
    }

    Handler handler=new Handler(){
        @Override
        public void handleMessage(android.os.Message msg) {
            if (msg.what == WebConsts.MSG_WHAT && getActivity() != null){
                // The result is taken from the thread carried in msg.obj, so each reply is matched
                // to the thread that sent it. Replies that arrive while the fragment is detached
                // are dropped.
                String result = ((WebserviceThread) msg.obj).getResult();
                if ("网络异常".equals(result)|| "其他异常".equals(result) || result==null) {
                    T.showShort(getActivity(), "请求失败，请稍后再试");
                    if (tag==1){
                        xListView.stopRefresh();
                    }
                }else {
                    Log.e("result", result);
                    showMsg(result);
                }
            }
        }
    };



    /**
     * 显示数据，解析请求到的JSON格式字符串
     */
    private void showMsg(String result) {
        try {
            JSONObject object = new JSONObject(result);
            int success = object.getInt("success");
            if (success == 0) {
                JSONArray array = object.getJSONArray("list");
                // An empty reply replaces list with a new empty one, shown through a new adapter,
                // and ends any refresh.
                if (array.length()==0) {
                    list=new ArrayList<Message>();
                    xListView.setAdapter(adapter = new MsgAdapter(list, getActivity()));
                    if (tag==1) {
                        xListView.stopRefresh();
                        tag=0;
                    }
                } else {
                    // On a refresh the existing list is cleared and re-filled, so the current
                    // adapter can be notified instead of replaced.
                    if (tag == 0 || list == null) {
                        list = new ArrayList<Message>();
                    } else if (tag == 1) {
                        list.clear();
                    }
                    Gson gson = new Gson();
                    for (int i = 0; i < array.length(); i++) {
                        // Each array element is turned back into text and parsed by Gson into one
                        // Message.
                        Message msg = gson.fromJson(array.get(i).toString(), Message.class);
                        list.add(msg);
                    }
                    if (tag == 0) {
                        adapter = new MsgAdapter(list, getActivity());
                        xListView.setAdapter(adapter);
                    } else if (tag == 1) {
                        // A refresh can arrive before any adapter exists, for example when the
                        // first load failed.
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
            e.printStackTrace();
            T.showShort(getActivity(), "请求失败，请稍后再试");
        }
        // Runs after every path, so the refresh also ends when success is not 0 or the JSON fails
        // to parse.
        if (tag == 1) {
            xListView.stopRefresh();
            tag = 0;
        }
    }

    @OnClick({R.id.btn_add})
    public void onClick(View v){
        switch (v.getId()){
            case R.id.btn_add:
                Intent it=new Intent(getActivity(), PublishMsgActivity.class);
                startActivityForResult(it,REQUEST_CODE);
                break;
        }
    }


    @Override
    public void onRefresh() {
        tag=1;
        // Waits two seconds on a background thread, then reruns the query in refresh mode.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                    tag=1;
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A publish that returns RESULT_CODE reloads the list as a refresh, which keeps the
        // existing adapter.
        if (requestCode==REQUEST_CODE && resultCode==RESULT_CODE){
            tag=1;
          messageQuery();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent it=new Intent(getActivity(),MsgInfoActivity.class);
        // Offset by one because the list's positions include a row ahead of the data, so position
        // 1 maps to list item 0.
        it.putExtra("msg",list.get(position-1).msg);
        startActivity(it);
    }
}
