/*
 * Lets the user pick meters to add back to their account. On start it sends a MeterEnumDeleted
 * request with the user's phone and equname on a worker thread. When handler gets the reply on the
 * main thread, it parses the JSON into Meter objects and shows them in the ListView. Tapping a row
 * sends a MeterReAdd request for that meter, and handler2 takes its reply. A successful add
 * removes the row and sets isClick, so leaving the screen returns result code 72. The pending map
 * ties each MeterReAdd request to the meter it was started for.
 */
package com.evtezo.beijingpems;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.evtezo.beijingpems.adapter.MeterSelectAdapter;
import com.evtezo.beijingpems.instance.ManageInstance;
import com.evtezo.beijingpems.pojo.Meter;
import com.evtezo.beijingpems.utils.T;
import com.evtezo.beijingpems.utils.WebConsts;
import com.evtezo.beijingpems.utils.WebserviceThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddFinalActivity extends BaseActivity implements AdapterView.OnItemClickListener{

    @BindView(R.id.equ_list)
    ListView equ_list;
    /**
     * The single MeterEnumDeleted request. handler reads its reply from this field rather than
     * from the message.
     */
    WebserviceThread thread;
    /**
     * The MeterReAdd request from the latest tap only. Each tap replaces it, so handler2
     * identifies replies through msg.obj.
     */
    WebserviceThread thread2;
    /**
     * Backs the adapter directly, so removing a meter here and calling notifyDataSetChanged drops
     * its row.
     */
    List<Meter> list;
    /**
     * Set once any re-add succeeds. Both exit paths check it before finishing.
     */
    boolean isClick;
    MeterSelectAdapter adapter;
    /**
     * Holds the meter of each MeterReAdd request still in flight. addMeter removes exactly that
     * meter when its reply arrives.
     */
    Map<WebserviceThread, Meter> pending = new HashMap<WebserviceThread, Meter>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_final);
        ButterKnife.bind(this);
        initData();
    }

    /**
     * Starts the meter query on a worker thread. The result comes back only as a message to
     * handler, which is created on the main thread with this activity.
     */
    private void initData() {
        thread = new WebserviceThread("MeterEnumDeleted", handler);
        thread.setPhone(ManageInstance.getInstance().user.phone);
        thread.setEquname(ManageInstance.getInstance().user.equname);
        thread.start();
    }
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Only messages with what MSG_WHAT are handled. A null result or either of the two failure
            // strings from the thread ends in a failure toast and nothing else.
            if(msg.what == WebConsts.MSG_WHAT){
                String result=thread.getResult();
                if("网络异常".equals(result)||"其他异常".equals(result)||result==null){
                    T.showShort(AddFinalActivity.this, "请求失败，请稍后再试");
                }else{
                    Log.e("result","---"+result);
                    showMeterList(result);

                }
            }
        }
    };

    /**
     * A reply counts as valid only when "success" is 0. Each element of "list" goes through Gson
     * into a Meter. An empty list shows a toast and leaves the ListView without an adapter. A
     * JSONException, for example when "success" is missing, is only printed, so the screen stays
     * unchanged.
     */
    private void showMeterList(String result) {
        try {
            JSONObject obj=new JSONObject(result);
            int tag=obj.getInt("success");
            if(tag==0){
                JSONArray array=obj.getJSONArray("list");
                list=new ArrayList<Meter>();
                Gson gson=new Gson();
                for(int i=0;i<array.length();i++){
                    Meter meter=gson.fromJson(array.get(i).toString(),Meter.class);
                    list.add(meter);
                }
                if(list.size()==0){
                    T.showShort(this,"当前暂无设备哦");
                }else{
                    setListView(list);
                }
            }else{
                T.showShort(this,"查询设备列表失败，请稍后再试");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void setListView(List<Meter> list) {
        adapter=new MeterSelectAdapter(list,this);
        equ_list.setAdapter(adapter);
        equ_list.setOnItemClickListener(this);
    }

    /**
     * position indexes list directly because the adapter was built over that same list. Every tap
     * starts its own request, so tapping one row twice sends two requests, and each gets its own
     * pending entry.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        thread2 = new WebserviceThread("MeterReAdd", handler2);
        thread2.setPhone(ManageInstance.getInstance().user.phone);
        thread2.setMeterid(list.get(position).meterid);
        pending.put(thread2, list.get(position));
        thread2.start();
    }

    Handler handler2=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == WebConsts.MSG_WHAT){
                String result=((WebserviceThread) msg.obj).getResult();
                // Removing the entry by its thread keeps the map limited to requests still in
                // flight. It also returns the meter this reply belongs to, whatever row was tapped
                // last.
                Meter meter=pending.remove(msg.obj);
                if("网络异常".equals(result)
                        ||"其他异常".equals(result)||result==null){
                    T.showShort(AddFinalActivity.this, "请求失败，请稍后再试");
                }else{
                    Log.e("result",result);
                    addMeter(result, meter);
                }
            }
        }
    };

    /**
     * Code 0 removes the meter and refreshes the list. Code -6 gets the toast saying the meter
     * already exists. Any other code gets the generic failure toast.
     */
    private void addMeter(String result, Meter meter) {
        try {
            JSONObject obj=new JSONObject(result);
            int tag=obj.getInt("success");
            if(tag==0){
                isClick=true;
                list.remove(meter);
                adapter.notifyDataSetChanged();
                T.showShort(this,"添加设备成功");
            }else if(tag==-6){
                T.showShort(this,"设备已存在，不能重复添加");
            }else{
                T.showShort(this,"请求失败，请稍后再试");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Result code 72 is set only after a successful add. Otherwise the activity finishes without
     * setting a result.
     */
    @OnClick(R.id.btn_back)
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                if (isClick) {
                    setResult(72);
                }
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handles the back key the same way as the back button and consumes the event. All other
        // keys go to the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
           if(isClick){
               setResult(72);
           }
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

}
