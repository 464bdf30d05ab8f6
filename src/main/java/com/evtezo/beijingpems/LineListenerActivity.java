/*
 * Shows one day of readings for up to three meters of a single kind on a line chart. The kind
 * comes from the "type" extra and picks the title, labels and units. onCreate sends
 * MeterQueryWithType, and handler passes the reply to showMeter. showMeter parses the meters,
 * preselects the first one and today's date, and starts MDataQueryByDay, whose reply reaches
 * getXYValues through handler2 and is drawn by DrawLineCharts. Meter and date pickers return
 * through onActivityResult, which updates the selected ids, names or day and requests the chart
 * again.
 */
package com.evtezo.beijingpems;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.github.mikephil.charting.charts.LineChart;
import com.google.gson.Gson;
import com.evtezo.beijingpems.chart.DrawLineCharts;
import com.evtezo.beijingpems.instance.ManageInstance;
import com.evtezo.beijingpems.pojo.Meter;
import com.evtezo.beijingpems.pojo.MeterValue;
import com.evtezo.beijingpems.pojo.MeterValues;
import com.evtezo.beijingpems.utils.StatusBarUtil;
import com.evtezo.beijingpems.utils.T;
import com.evtezo.beijingpems.utils.WebConsts;
import com.evtezo.beijingpems.utils.WebserviceThread;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LineListenerActivity extends BaseActivity {

    @BindView(R.id.tv_title)
    TextView tv_title;
    @BindView(R.id.tv_metername)
    TextView tv_metername;
    @BindView(R.id.tv_date)
    TextView tv_date;
    @BindView(R.id.lineChart)
    LineChart lineChart;
    @BindView(R.id.tv_x)
    TextView tvX;
    @BindView(R.id.tv_y)
    TextView tvY;
    @BindView(R.id.tv_nowValue)
    TextView tv_nowValue;


    /**
     * Per-meter series from the last MDataQueryByDay reply; valueList to valueList3 hold the first
     * three of them in order.
     */
    List<MeterValues> values;
    List<MeterValue> valueList,valueList2,valueList3;
    /**
     * All meters of this type from the first query. It stays null when that query fails or returns
     * none, and onActivityResult uses that to decide whether a date change can redraw.
     */
    ArrayList<Meter> list;

    /**
     * Selected meter ids and names come in slots one to three. A null second or third slot means
     * fewer meters are selected, and setFoundValue uses name2 and name3 to decide how many latest
     * values to show.
     */
    String type,meterid,meterid2,meterid3,day,name,name2,name3;

    WebserviceThread thread;
    /**
     * Both pickers are started with this request code, and the result code (METER_RESULT or
     * DATE_RESULT) tells their replies apart.
     */
    private final int REQUEST_CODE = 3;
    private final int METER_RESULT = 4;
    private final int DATE_RESULT = 5;

    @Override
    protected void setStatusBar() {
        StatusBarUtil.setColor(this,getResources().getColor(R.color.colorListener));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_line);
        ButterKnife.bind(this);
        // initData must run before the query because meterQueryWithType sends the type it sets.
        initData();
        lineChart.setNoDataText("当前暂无数据哦");
        meterQueryWithType();
    }

    private void meterQueryWithType() {
        thread = new WebserviceThread("MeterQueryWithType",handler);
        thread.setPhone(ManageInstance.getInstance().user.phone);
        thread.setEquname(ManageInstance.getInstance().user.equname);
        thread.setType(type);
        thread.start();
    }

    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WebConsts.MSG_WHAT) {
                // The result is read from the thread carried in msg.obj, so it does not depend on
                // what the thread field holds when the message is handled.
                String result = ((WebserviceThread) msg.obj).getResult();
                if ("网络异常".equals(result) || "其他异常".equals(result) || result == null) {
                    T.showShort(LineListenerActivity.this, "请求失败，请稍后再试");
                    setVisibility();
                } else {
                    Log.e("result", result);
                    showMeter(result);
                }
            }
        }
    };

    /**
     * Same error handling as handler but for MDataQueryByDay replies; a failure only shows a toast
     * and leaves the chart as it is.
     */
    Handler handler2 = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WebConsts.MSG_WHAT) {
                String result = ((WebserviceThread) msg.obj).getResult();
                if ("网络异常".equals(result) || "其他异常".equals(result) || result == null) {
                    T.showShort(LineListenerActivity.this, "请求失败，请稍后再试");
                } else {
                    Log.e("result", result);
                    getXYValues(result);
                }
            }
        }
    };

    private void showMeter(String result) {
        try {
            JSONObject object = new JSONObject(result);
            int success = object.getInt("success");
            if(success == 0){
                JSONArray array = object.getJSONArray("list");
                // An empty list hides the chart and leaves list null, so later date changes do not
                // request data.
                if(array.length()==0){
                    T.showShort(LineListenerActivity.this, "您还未添加此类设备哦");
                    setVisibility();
                }else {
                    list = new ArrayList<>();
                    Gson gson = new Gson();
                    for (int i = 0; i < array.length(); i++) {
                        Meter meter = gson.fromJson(array.get(i).toString(), Meter.class);
                        list.add(meter);
                    }

                    // setTextView must run first, because it writes today's date into tv_date,
                    // which is then read back as the day to query.
                    setTextView();

                    /*展示默认第一个数据日期*/
                    meterid = list.get(0).meterid;
                    day = tv_date.getText().toString();
                    name = list.get(0).metername;

                    startDrawLineChart();
                }
            }else {
                T.showShort(LineListenerActivity.this, "查询设备失败，请稍后再试");
                setVisibility();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void startDrawLineChart() {
        // Unused meter slots are sent as null; on first load only meterid is set.
        thread = new WebserviceThread("MDataQueryByDay",handler2);
        thread.setMeterid(meterid);
        thread.setMeterid2(meterid2);
        thread.setMeterid3(meterid3);
        thread.setDay(day);
        thread.start();
    }

    private void getXYValues(String result) {
        try {
            JSONObject obj = new JSONObject(result);
            int success = obj.getInt("success");
            if (success == 0) {
                JSONArray array = obj.getJSONArray("list");
                values = new ArrayList<>();
                Gson gson = new Gson();
                for (int i = 0; i < array.length(); i++) {
                    MeterValues value = gson.fromJson(array.get(i).toString(), MeterValues.class);
                    values.add(value);
                }
                // No series hides the chart and resets the label text, while the valueList fields
                // keep whatever they held before.
                if (values.size() == 0) {
                    T.showShort(LineListenerActivity.this, "当前暂无数据哦");
                    setNotFoundValue();
                    lineChart.setVisibility(View.INVISIBLE);
                } else {
                    lineChart.setVisibility(View.VISIBLE);

                    // Replies with one to three series fill that many slots in reply order; any
                    // other count leaves the slots as they were.
                    if (values.size() == 1) {
                        valueList = values.get(0).list;
                    } else if(values.size() == 2){
                        valueList = values.get(0).list;
                        valueList2 = values.get(1).list;
                    }else if(values.size() == 3){
                        valueList = values.get(0).list;
                        valueList2 = values.get(1).list;
                        valueList3 = values.get(2).list;
                    }

                    setFoundValue();

                    lineChart.setVisibility(View.VISIBLE);
                    // Null names and lists are passed for slots with no meter selected.
                    DrawLineCharts.drawLineChart(lineChart,name,name2,name3,valueList,valueList2,valueList3);
                }
            } else {
                T.showShort(LineListenerActivity.this, "查询失败，请稍后再试");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*显示默认的设备名称,日期*/
    private void setTextView(){
        tv_metername.setText(list.get(0).metername);
        tv_date.setText(WebConsts.getDate());
        setNotFoundValue();
    }

    /*设置当前无数据时显示的底下文字*/
    private void setNotFoundValue(){
        // Resets the latest-value label to its bare prefix for the current type and clears the
        // axis units; an unknown type leaves the label unchanged.
        if(type.equals(WebConsts.WENDU_ID))
            tv_nowValue.setText("最新温度：");
        else if(type.equals(WebConsts.SHIDU_ID))
            tv_nowValue.setText("最新湿度：");
        else if(type.equals(WebConsts.LIULIANG_ID))
            tv_nowValue.setText("最新流量：");
        tvX.setText("");
        tvY.setText("");
    }

    /*设置当前有数据时显示的底下文字*/
    private void setFoundValue(){
        // The x axis unit is hours for every type, while the y unit and the latest values follow
        // the type.
        tvX.setText("h");
        if(type.equals(WebConsts.WENDU_ID)){
            tvY.setText("℃");
            // The count of latest values follows name2 and name3, not the number of series
            // returned, so a slot that is selected but has no series shows 0.0.
            if(name2 == null)
                tv_nowValue.setText("最新温度："+getFloat(valueList)+"℃");
            else if(name3 == null)
                tv_nowValue.setText("最新温度："+getFloat(valueList)+"℃,"+getFloat(valueList2)+"℃");
            else
                tv_nowValue.setText("最新温度："+getFloat(valueList)+"℃,"+getFloat(valueList2)+"℃,"+getFloat(valueList3)+"℃");
        }
        else if(type.equals(WebConsts.SHIDU_ID)){
            tvY.setText("%RH");
            if(name2 == null)
                tv_nowValue.setText("最新湿度："+getFloat(valueList)+"%RH");
            else if(name3 == null)
                tv_nowValue.setText("最新湿度："+getFloat(valueList)+"%RH,"+getFloat(valueList2)+"%RH");
            else
                tv_nowValue.setText("最新湿度："+getFloat(valueList)+"%RH,"+getFloat(valueList2)+"%RH,"+getFloat(valueList3)+"%RH");
        }
        else if(type.equals(WebConsts.LIULIANG_ID)){
            tvY.setText("m³");
            if(name2 == null)
                tv_nowValue.setText("最新流量："+getFloat(valueList)+"m³");
            else if(name3 == null)
                tv_nowValue.setText("最新流量："+getFloat(valueList)+"m³,"+getFloat(valueList2)+"m³");
            else
                tv_nowValue.setText("最新流量："+getFloat(valueList)+"m³,"+getFloat(valueList2)+"m³,"+getFloat(valueList3)+"m³");
        }
    }

    /**
     * Returns the last reading of a series rounded to one decimal, or 0.0 for a null or empty
     * list. Example: 23.46 times 10 is 234.6, Math.round gives 235, and 235 / 10 gives 23.5.
     */
    private float getFloat(List<MeterValue> list){
        float value = 0.0f;
        if(list!=null) {
            if (list.size() != 0) {
                int data = Math.round(list.get(list.size() - 1).data * 10.0f);
                value = (float) data / 10;
            }
        }
        return value;
    }

    /*当无数据或出现异常情况时，图表为不可见*/
    private void setVisibility(){
        lineChart.setVisibility(View.INVISIBLE);
    }

    private void initData() {
        // type decides the title here and the labels later; an unknown or missing type leaves the
        // title as the layout sets it.
        type = getIntent().getStringExtra("type");
        /*显示标题的名字*/
        if (WebConsts.WENDU_ID.equals(type)) {
            tv_title.setText("温度监测");
        } else if (WebConsts.SHIDU_ID.equals(type)) {
            tv_title.setText("湿度监测");
        } else if (WebConsts.LIULIANG_ID.equals(type)) {
            tv_title.setText("流量监测");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A meter pick returns one to three meters in "list". Every slot is reset before the new
        // ids and names are set, so series from the previous choice are not drawn again. The local
        // list shadows the field, which keeps the full meter list for the next pick.
        if (requestCode == REQUEST_CODE && resultCode == METER_RESULT) {
            ArrayList<Meter> list = (ArrayList<Meter>) data.getSerializableExtra("list");
            switch (list.size()){
                case 1:
                    valueList = null;
                    valueList2 = null;
                    valueList3 = null;
                    meterid = list.get(0).meterid;
                    meterid2 = null;
                    meterid3 = null;
                    name = list.get(0).metername;
                    name2 = null;
                    name3 = null;
                    tv_metername.setText(name);
                    startDrawLineChart();
                    break;
                case 2:
                    valueList = null;
                    valueList2 = null;
                    valueList3 = null;
                    meterid = list.get(0).meterid;
                    meterid2 = list.get(1).meterid;
                    meterid3 = null;
                    name = list.get(0).metername;
                    name2 = list.get(1).metername;
                    name3 = null;
                    tv_metername.setText(name+","+name2);
                    startDrawLineChart();
                    break;
                case 3:
                    valueList = null;
                    valueList2 = null;
                    valueList3 = null;
                    meterid = list.get(0).meterid;
                    meterid2 = list.get(1).meterid;
                    meterid3 = list.get(2).meterid;
                    name = list.get(0).metername;
                    name2 = list.get(1).metername;
                    name3 = list.get(2).metername;
                    tv_metername.setText(name+","+name2+","+name3);
                    startDrawLineChart();
                    break;
            }
        } else if (requestCode == REQUEST_CODE && resultCode == DATE_RESULT) {
            // A date pick keeps the current meter choice and only changes the day.
            day = data.getStringExtra("day");
            tv_date.setText(day);
            if(list!=null)
                /*时间选择器点击确认后，如果设备列表不为空，则直接显示当天的图表*/
                startDrawLineChart();
        }
    }

    @OnClick({R.id.btn_back, R.id.rl_meter_select, R.id.rl_date_select})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.rl_meter_select:
                Intent it = new Intent(LineListenerActivity.this, MeterSelectActivity.class);
                // The full meter list (null if the first query failed) and the type go to the
                // picker so it can offer this type's meters.
                it.putExtra("list", list);
                it.putExtra("type",type);
                startActivityForResult(it, REQUEST_CODE);
                break;
            case R.id.rl_date_select:
                Intent its = new Intent(LineListenerActivity.this, DateSelectActivity.class);
                // Asks the picker for a single day, which comes back as the "day" extra.
                its.putExtra("type", "day");
                startActivityForResult(its, REQUEST_CODE);
                break;
        }
    }
}
