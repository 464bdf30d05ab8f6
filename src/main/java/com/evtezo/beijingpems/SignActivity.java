/*
 * Lists the station's check-in logs for a date and makes a daily check-in from one location fix. A
 * WebserviceThread sends CheckinfoQueryByEqu for the user's station from a given time. The handler
 * parses the reply into the adapter's list, and ifSign sets times when this user's log for today
 * is present. Tapping sign starts a one-shot AMap fix; its callback sends CheckinfoLog with the
 * address and coordinates, then destroys the client. handler2 handles that reply and on success
 * re-runs today's query, which updates the list and the times flag.
 */
package com.evtezo.beijingpems;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.google.gson.Gson;
import com.evtezo.beijingpems.adapter.CheckLogAdapter;
import com.evtezo.beijingpems.instance.ManageInstance;
import com.evtezo.beijingpems.pojo.CheckLog;
import com.evtezo.beijingpems.utils.CheckPermissionsActivity;
import com.evtezo.beijingpems.utils.T;
import com.evtezo.beijingpems.utils.WebConsts;
import com.evtezo.beijingpems.utils.WebserviceThread;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 巡检打卡. Shows check-in logs for a chosen date and lets the user check in once, using a single
 * location fix.
 */
public class SignActivity extends CheckPermissionsActivity{

    @BindView(R.id.listView)          ListView listView;

    WebserviceThread thread;

    /**
     * The adapter and the list are created on the first non-empty reply. Later replies change the
     * same list in place so the adapter sees the new rows.
     */
    CheckLogAdapter adapter;
    List<CheckLog> list;

    //标志是否初始化
    int tag;
    //标志是否已完成今日打卡
    int times;

    /**
     * DateSelectActivity has to return DATE_RESULT with an "after" extra for the list to reload.
     */
    private final int REQUEST_CODE = 7;
    private final int DATE_RESULT  = 5;


    //声明AMapLocationClient类对象
    AMapLocationClient mLocationClient;
    //声明定位回调监听器
    AMapLocationListener mLocationListener;
    //声明AMapLocationClientOption对象
    AMapLocationClientOption mLocationOption;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign);
        // The calls below must keep their order. initThread creates the thread that setAfter
        // configures and startThread runs, so calling setAfter first would hit a null thread.
        ButterKnife.bind(this);

        //初始化Thread
        initThread();
        //设置当前日期
        setAfter( WebConsts.getDateTime());
        //查询列表
        startThread();
        //初始化定位
        initLocationClient();
    }




    /*******************************************点击事件*******************************************/
    @OnClick({R.id.btn_back, R.id.tv_sign, R.id.tv_select})
    public void onClick(View v){
        switch(v.getId()){
            // 返回
            case R.id.btn_back:
                finish();
                break;
            // 打卡
            case R.id.tv_sign:
                // times is 0 until a loaded list holds this user's log for today. Only ifSign
                // changes it, so it depends on a query having returned.
                if(times==0) {
                    //定位客户端在上次定位后已销毁时重新创建
                    if(mLocationClient == null) {
                        initLocationClient();
                    }
                    //开始定位
                    mLocationClient.startLocation();
                }
                else{
                    // Shown when the loaded list already has today's check-in for this user.
                    T.showShort(this, "每天只能打卡一次哦");
                }
                break;
            // 选择日期
            case R.id.tv_select:
                // The chosen date comes back in onActivityResult under request code 7.
                Intent it = new Intent(this, DateSelectActivity.class);
                it.putExtra("type", "xunjian");
                startActivityForResult(it, REQUEST_CODE);
                break;
            default:
                break;

        }
    }



    /***********************************《1》数据加载  与  展示(列表)*********************************/

    /* 初始化查询线程 */
    private void initThread() {
        // A fresh thread is built for every query, filtered by the station name on the shared
        // user.
        thread = new WebserviceThread("CheckinfoQueryByEqu", handler);
        thread.setEquname( ManageInstance.getInstance().user.equname );
    }
    /* 列表日期 */
    private void setAfter(String after) {
        // after is the date-time the query starts from. onCreate and handler2 pass
        // WebConsts.getDateTime(), and the date picker passes its "after" extra.
        thread.setAfter(after);
        Log.e("datetime",after);
    }
    /* 访问服务器数据 */
    private void startThread(){
        thread.start();
    }

    Handler handler =new Handler(){

        @Override
        public void handleMessage(Message msg) {

            //请求返回
            if(msg.what == WebConsts.MSG_WHAT){
                // The result is read from msg.obj, the thread that sent the message, not from the
                // field that sign() may have replaced meanwhile.
                String result = ((WebserviceThread) msg.obj).getResult();
                if("网络异常".equals(result) || "其他异常".equals(result) || result==null){
                    T.showShort(SignActivity.this, "请求失败，请稍后再试");
                }else{
                    Log.e("result", result);
                    showCheckLog(result);
                }
            }

        }

    };
    /* 展示 */
    private void showCheckLog(String result) {
        try {
            JSONObject obj = new JSONObject(result);
            // A missing or non-numeric success key throws and ends in the catch, which only prints
            // the stack trace.
            int tag_success = obj.getInt("success");
            //查询成功
            if(tag_success==0){

                JSONArray array = obj.getJSONArray("list");
                //如果当前数据长度为0
                if(array.length() == 0) {
                    // An empty reply clears rows already shown. Before the first load the list is
                    // null, so nothing changes and tag stays 0.
                    if(list!=null) {
                        list.clear();
                        adapter.notifyDataSetChanged();
                    }
                }else{
                    // 首次加载
                    if(tag==0){
                        // tag 0 means no adapter exists yet, so a new list is made for it.
                        list = new ArrayList<>();
                    }
                    // 重新加载数据
                    else if(tag==1){
                        // The list is cleared in place because the adapter holds this same
                        // instance.
                        list.clear();
                    }
                    Gson gson = new Gson();
                    for(int i=0; i<array.length(); i++){
                        // Each array element is turned back into JSON text and mapped onto
                        // CheckLog by Gson, matching fields by name.
                        CheckLog log = gson.fromJson(array.get(i).toString(), CheckLog.class);
                        list.add(log);
                    }
                    //判断今日是否完成打卡
                    ifSign(list);


                    //初始化
                    if(tag==0){
                        // The adapter is created once with the list; tag becomes 1 so later
                        // replies reuse it.
                        adapter = new CheckLogAdapter(list, this);
                        listView.setAdapter(adapter);
                        tag = 1;
                    }else
                        //刷新已有列表
                        if(tag==1){
                        adapter.notifyDataSetChanged();
                    }
                }

            }else{
                T.showShort(this, "查询失败，请稍后再试");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /* 判断今日是否已经打卡 */
    private void ifSign(List<CheckLog> list) {

        // A log of today whose phone equals the user's sets times to 1; nothing here sets it back to 0.
        for(int i=0; i<list.size(); i++){

            // A log counts only when its phone equals the current user's phone and its time starts
            // with today's WebConsts.getDate() text. Another user's log, or one from an earlier
            // day, leaves times unchanged.
            if(ManageInstance.getInstance().user.phone.equals(list.get(i).phone)
                    && list.get(i).time.startsWith(WebConsts.getDate())){
                times = 1;
                break;
            }

        }

    }




    /************************************《2》日期菜单*************************************/

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // With this result code, data must carry the "after" extra read below.
        if(requestCode==REQUEST_CODE && resultCode==DATE_RESULT){
            String after = data.getStringExtra("after");
            // The thread is rebuilt before setAfter so the new date goes to the new request.
            initThread();
            setAfter(after);
            startThread();
        }
    }




    /***********************************《3》 打卡 *********************************************/

    /* 初始化定位SDK*/
    private void initLocationClient() {

        //初始化client
        mLocationClient = new AMapLocationClient(getApplicationContext());

        //设置定位回调监听
        mLocationListener = new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                // A null location does nothing; the client is kept, and the next tap calls
                // startLocation on it again.
                if (aMapLocation != null) {
                    // Error code 0 marks a valid fix. getAddress has content because
                    // setNeedAddress(true) is set below.
                    if (aMapLocation.getErrorCode() == 0) {
                        //定位成功回调信息，设置相关消息
                        double lat = aMapLocation.getLatitude();
                        double lon = aMapLocation.getLongitude();
                        String location = aMapLocation.getAddress();
                        Log.e("location",lat+"--" + lon+"--" + location);
                        //进行打卡操作
                        sign(location, lat, lon);
                        //销毁
                        destroyLocation();
                    } else {
                        //显示错误信息ErrCode是错误码，errInfo是错误信息
                        T.showShort(SignActivity.this, "location Error, ErrCode:"
                                + aMapLocation.getErrorCode() + ", ErrInfo:"
                                + aMapLocation.getErrorInfo());

                        //销毁
                        destroyLocation();
                    }
                }
            }
        };
        // The listener must be attached before the first startLocation, or the fix would be lost.
        mLocationClient.setLocationListener(mLocationListener);

        //初始化AMapLocationClientOption对象
        mLocationOption = new AMapLocationClientOption();

        //设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);

        //设置只定位一次，并获取最新的定位信息
        mLocationOption.setOnceLocation(true);
        // With once-location set, each startLocation yields a single fix. destroyLocation then
        // releases the client, and the null field makes the next tap build a new one.
        mLocationOption.setOnceLocationLatest(true);

        //设置返回地址信息
        mLocationOption.setNeedAddress(true);

        //设置不强制刷新WIFI
        mLocationOption.setWifiActiveScan(false);

        //设置不允许模拟位置
        mLocationOption.setMockEnable(false);

        //给定位客户端对象设置定位参数
        mLocationClient.setLocationOption(mLocationOption);
    }
    /* 销毁定位 */
    private void destroyLocation() {
        // The null check lets destroyLocation run twice without harm: from the location callback
        // and again from onDestroy.
        if (null != mLocationClient) {
            //销毁定位客户端
            mLocationClient.onDestroy();
            mLocationClient = null;
            mLocationOption = null;
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases a client that is still waiting for a fix when the screen closes.
        destroyLocation();
    }
    /* 执行签到操作 */
    private void sign(String location, double lat, double lon) {
        // Reassigns the shared thread field; handler2 reads the reply from the thread that sent
        // it. A successful check-in rebuilds the query thread before refreshing.
        thread = new WebserviceThread("CheckinfoLog", handler2);
        // The shared user's phone identifies who checks in, matching the phone that ifSign
        // compares against.
        thread.setPhone(ManageInstance.getInstance().user.phone);
        thread.setLocation(location);
        thread.setLat(lat);
        thread.setLon(lon);
        // The reply is handled by handler2, not by the query handler, so the two kinds of result
        // are parsed separately.
        thread.start();
    }

    Handler handler2 =new Handler(){

        @Override
        public void handleMessage(Message msg) {

            //请求返回
            if(msg.what == WebConsts.MSG_WHAT){
                String result = ((WebserviceThread) msg.obj).getResult();
                try {
                    // This check sits inside the try so that the JSON parsing below shares the one
                    // catch.
                    if("网络异常".equals(result) || "其他异常".equals(result) || result==null){
                        T.showShort(SignActivity.this, "请求失败，请稍后再试");
                    }else{
                        Log.e("result", result);

                        JSONObject obj = new JSONObject(result);
                        // A missing success key throws and reaches the catch, and no toast
                        // appears.
                        int tag_success = obj.getInt("success");
                        //打卡成功
                        if (tag_success == 0) {
                            // On success, today's query runs again; the showCheckLog it triggers
                            // calls ifSign, which then sets times to 1 and blocks a second
                            // check-in.
                            T.showShort(SignActivity.this, "打卡成功");
                            //重新查询
                            initThread();
                            //设为当天
                            setAfter( WebConsts.getDateTime() );
                            //列表刷新
                            startThread();
                        }
                        //打卡失败
                        else{
                            T.showShort(SignActivity.this, "打卡失败，请稍候再试");
                        }
                    }
                } catch (JSONException e) {
                    // A malformed reply is only printed, and the user sees no message.
                    e.printStackTrace();
                }
            }

        }

    };

}
