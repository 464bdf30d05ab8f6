/*
 * Shows a pull-to-refresh list of messages for the current equipment station. Creating the view
 * configures the list and starts a web service query on a worker thread. The answer arrives in
 * handler, which passes the JSON to showMsg to fill or refresh the list. The tag field tracks
 * whether a pull refresh is running, so showMsg knows whether to build a new adapter or refill the
 * old list, and when to stop the refresh header. Tapping a row opens that message's text in its
 * own screen.
 */
package com.evtezo.beijingpems.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.evtezo.beijingpems.utils.T;
import com.evtezo.beijingpems.utils.WebConsts;
import com.evtezo.beijingpems.utils.WebserviceThread;
import com.evtezo.beijingpems.view.XListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeftFragment extends Fragment implements XListView.IXListViewListener,AdapterView.OnItemClickListener {
    @BindView(R.id.listview) XListView xListView;
    MsgAdapter adapter;
    /**
     * 0 for a normal load, 1 while a pull refresh is pending; showMsg sets it back to 0 after
     * stopping the refresh.
     */
    int tag;
    WebserviceThread thread;
    List<com.evtezo.beijingpems.pojo.Message> list;
    View view;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.frag_other,null);
        ButterKnife.bind(this,view);
        initXListView();
        return view;
    }


    private void initXListView() {
        xListView.setPullRefreshEnable(true);
        // Only pull-down refresh is used; paging is off, so onLoadMore stays empty.
        xListView.setPullLoadEnable(false);
        xListView.setAutoLoadEnable(false);
        xListView.setXListViewListener(this);
        xListView.setHeaderDividersEnabled(false);
        xListView.setFooterDividersEnabled(false);
        xListView.setOnItemClickListener(this);
        messageQuery();
    }

    /**
     * initThread, setAfter and startThread split messageQuery into steps so a caller can choose
     * the after time. Call them in that order, and call initThread again before every start, since
     * a Java Thread can be started only once.
     */
    public void initThread(){
        thread  = new WebserviceThread("MessageQuery",handler);
        thread.setEquname(ManageInstance.getInstance().user.equname);
        thread.setType(WebConsts.XUNJIAN_LEFT);
    }
    public void setAfter(String time){
        thread.setAfter(time);
    }
    public void startThread(){
        thread.start();
    }
    private void messageQuery() {
        thread = new WebserviceThread("MessageQuery",handler);
        thread.setEquname(ManageInstance.getInstance().user.equname);
        thread.setType(WebConsts.XUNJIAN_LEFT);
       // The first query passes the current date and time as the after value.
       thread.setAfter(WebConsts.getDateTime());
        thread.start();
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                // MSG_WHAT: the web service thread has its answer
                case WebConsts.MSG_WHAT:
                    // Drops results that arrive after the fragment has left its activity.
                    if(getActivity()==null) break;
                    // The worker is taken from the message itself, so the result belongs to the
                    // thread that produced it even if thread has been replaced since.
                    String result = ((WebserviceThread) msg.obj).getResult();
                    if("网络异常".equals(result)||"其他异常".equals(result)||result==null){
                        T.showShort(getActivity(),"请求失败，请稍后再试");
                        // Stops the spinning refresh header on failure; tag stays 1 here.
                        if(tag==1){
                            xListView.stopRefresh();
                        }
                    }else{
                        Log.e("result",result);
                        showMsg(result);
                    }
                    break;
                default:
                    break;
            }
        }
    };


    private void showMsg(String result) {
        try {
            JSONObject object = new JSONObject(result);
            int success = object.getInt("success");
            if(success==0){
                JSONArray array = object.getJSONArray("list");
                // An empty answer replaces the list with a new empty one and a new adapter,
                // clearing any old rows.
                if(array.length()==0){
                    T.showShort(getActivity(),"暂无设备预警哦");
                    list = new ArrayList<>();
                    xListView.setAdapter(adapter = new MsgAdapter(list,getActivity()));
                   if(tag==1){
                       xListView.stopRefresh();
                       tag=0;
                   }

                }else{
                    // A first load builds a fresh list; a refresh clears and refills the existing
                    // list in place so the existing adapter only needs to be notified.
                    if(tag==0 || list == null){
                        list  = new ArrayList<>();
                    }else if(tag ==1 ){
                        list.clear();
                    }

                    Gson gson = new Gson();
                    for(int i=0;i<array.length();i++){
                        com.evtezo.beijingpems.pojo.Message m = gson.fromJson(array.get(i).toString(),
                                com.evtezo.beijingpems.pojo.Message.class);
                        list.add(m);
                    }
                    if(tag ==0){
                        adapter = new MsgAdapter(list,getActivity());
                        xListView.setAdapter(adapter);
                    }else if(tag==1) {
                        // no adapter yet when the first query failed
                        if(adapter == null){
                            adapter = new MsgAdapter(list,getActivity());
                            xListView.setAdapter(adapter);
                        }else{
                            adapter.notifyDataSetChanged();
                        }
                        xListView.stopRefresh();
                        tag=0;
                    }

                }
            }else{
                T.showShort(getActivity(),"查询失败，请稍后再试");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            T.showShort(getActivity(),"请求失败，请稍后再试");
        }
        // Also runs after the failure and JSON error branches, so a pending refresh header stops
        // once a reply is parsed or rejected.
        if(tag==1){
            xListView.stopRefresh();
            tag=0;
        }
    }

    @Override
    public void onRefresh() {
        tag = 1;
        // The query starts after a 2 second pause on a background thread, and its reply still
        // comes back through handler.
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
        // XListView puts its header at position 0, so row i of list sits at position i + 1; a tap
        // at position 3 reads list.get(2).
        it.putExtra("msg",list.get(position-1).msg);
        startActivity(it);
    }

}
