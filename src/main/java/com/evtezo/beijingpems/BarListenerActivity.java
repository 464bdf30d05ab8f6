/*
 * Charts meter readings for up to three meters of one type, with the type taken from the "type"
 * intent extra. On create it queries that type's meters with MeterQueryWithType. The first meter
 * is selected and today's date is written to tv_date, and then chart data is requested. A
 * 10-character date uses MDataQueryByDay and a 7-character month uses MDataQueryByDays with
 * daybegin and dayend. handler2 parses up to three series into valueList, valueList2 and
 * valueList3, writes the latest values into tv_nowValue and passes everything to DrawBarChart. The
 * day and month buttons, the meter and date pickers and the tv_trans toggle all update the shared
 * selection fields and then request again.
 */
package com.evtezo.beijingpems;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.github.mikephil.charting.charts.BarChart;
import com.google.gson.Gson;
import com.evtezo.beijingpems.chart.DrawBarChart;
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

public class BarListenerActivity extends BaseActivity {
    @BindView(R.id.rl_meter_select)
    RelativeLayout rl_meter_select;
    @BindView(R.id.rl_date_select)
    RelativeLayout rl_date_select;
    @BindView(R.id.tv_date)
    TextView tv_date;
    @BindView(R.id.tv_metername)
    TextView tv_metername;
    @BindView(R.id.tv_nowValue)
    TextView tv_nowValue;
    @BindView(R.id.img_left)
    ImageView img_left;
    @BindView(R.id.img_right)
    ImageView img_right;
    @BindView(R.id.btn_day)
    TextView btn_day;
    @BindView(R.id.btn_month)
    TextView btn_month;
    @BindView(R.id.barChart)
    BarChart barChart;
    @BindView(R.id.tv_title)
    TextView tv_title;
    @BindView(R.id.tv_trans)
    TextView tv_trans;
    @BindView(R.id.ll_temp)
    LinearLayout ll_temp;
    @BindView(R.id.tv_x)
    TextView tvX;
    @BindView(R.id.tv_y)
    TextView tvY;

    /**
     * Both pickers use this request code. The result code tells their replies apart: METER_RESULT
     * from MeterSelectActivity, DATE_RESULT from DateSelectActivity.
     */
    private final int REQUEST_CODE = 3;
    private final int METER_RESULT = 4;
    private final int DATE_RESULT = 5;

    ArrayList<Meter> list;
    List<MeterValues> values;
    /**
     * Reused for both the meter query and the chart query. Each handler reads getResult() from
     * the request that posted the message, which this field may no longer refer to.
     */
    WebserviceThread thread;
    /**
     * Meter type id from the intent, sent with the meter query and compared with the WebConsts ids
     * to choose label text. The tv_trans toggle changes it.
     */
    String type;
    /**
     * Either "day" or "month". It is passed to DrawBarChart and to the date picker, and it decides
     * which extras onActivityResult reads.
     */
    String dayType = "day";
    List<MeterValue> valueList;
    List<MeterValue> valueList2;
    List<MeterValue> valueList3;
    /**
     * The selected meters, in chart order. Unused slots stay null and are sent as null in the
     * chart request.
     */
    String meterid;
    String meterid2;
    String meterid3;
    /**
     * Display names matching meterid, meterid2 and meterid3. setFoundValue counts how many are
     * non-null, not count, to decide how many values to print.
     */
    String name1;
    String name2;
    String name3;
    String day;
    String daybegin;
    String dayend;
    String month;
    int count;
    /**
     * Character count of tv_date when the last chart request was built. It picks which endpoint is
     * called.
     */
    int length;

    @Override
    protected void setStatusBar() {
        StatusBarUtil.setColor(this, getResources().getColor(R.color.colorListener));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bar);
        ButterKnife.bind(this);
        initData();
        // initData must run first because it sets type, which the meter query sends.
        meterQueryWithType();
    }

    /*
    * 初次进入，查询设备
    * */
    private void meterQueryWithType() {
        // Replaces any earlier request in thread. The reply goes to handler, which reads it from
        // msg.obj.
        thread = new WebserviceThread("MeterQueryWithType", handler);
        thread.setPhone(ManageInstance.getInstance().user.phone);
        thread.setEquname(ManageInstance.getInstance().user.equname);
        thread.setType(type);
        thread.start();
    }
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (msg.what == WebConsts.MSG_WHAT) {
                String result = ((WebserviceThread) msg.obj).getResult();
                if ("网络异常".equals(result)
                        || "其他异常".equals(result) || result == null) {
                    T.showShort(BarListenerActivity.this, "请求失败，请稍后再试");
                    // On failure the pickers are disabled and the labels are cleared, so nothing
                    // can be chosen without a meter list.
                    setVisibility();
                } else {
                    Log.e("result", result);
                    showMeter(result);
                }
            }
        }

        ;
    };

    /**
     * Only a non-empty list with "success" 0 enables the pickers and resets the screen to day
     * mode. The first meter then becomes the only selection, and a chart request for today
     * follows. An empty list and a failed query both end in setVisibility.
     */
    private void showMeter(String result) {
        try {
            JSONObject object = new JSONObject(result);
            int success = object.getInt("success");
            if (success == 0) {
                JSONArray array = object.getJSONArray("list");
                if (array.length() == 0) {
                    T.showShort(this, "您还未添加此类设备哦");
                    setVisibility();
                } else {
                    rl_meter_select.setClickable(true);
                    rl_date_select.setClickable(true);
                    ll_temp.setVisibility(View.VISIBLE);
                    clickLeft();
                    list = new ArrayList<Meter>();
                    Gson gson = new Gson();
                    for (int i = 0; i < array.length(); i++) {
                        Meter meter = gson.fromJson(array.get(i).toString(), Meter.class);
                        list.add(meter);
                    }
                    // This must run before day is read, because it writes today's date into
                    // tv_date, and day is copied from that text.
                    setTextView();
                    //请求柱状图数据
                    meterid = list.get(0).meterid;
                    day = tv_date.getText().toString();
                    name1 = list.get(0).metername;
                    startDrawBarChartByDay();
                }
            } else {
                T.showShort(this, "查询设备失败，请稍后再试");
                setVisibility();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * The endpoint depends on the length of the tv_date text. Day mode stores a full date of 10
     * characters, which selects MDataQueryByDay with day. Month mode stores a month of 7
     * characters, which selects MDataQueryByDays with daybegin and dayend. All three meter ids are
     * sent each time.
     */
    private void startDrawBarChartByDay() {
        length = tv_date.getText().toString().length();
        if (length == 10) {
            thread = new WebserviceThread("MDataQueryByDay", handler2);
            thread.setMeterid(meterid);
            thread.setMeterid2(meterid2);
            thread.setMeterid3(meterid3);
            thread.setDay(day);
        } else if (length == 7) {
            thread = new WebserviceThread("MDataQueryByDays", handler2);
            thread.setMeterid(meterid);
            thread.setMeterid2(meterid2);
            thread.setMeterid3(meterid3);
            thread.setDaybegin(daybegin);
            thread.setDayend(dayend);
        }
        thread.start();
    }

    Handler handler2 = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (msg.what == WebConsts.MSG_WHAT) {
                String result = ((WebserviceThread) msg.obj).getResult();
                if ("网络异常".equals(result)
                        || "其他异常".equals(result) || result == null) {
                    T.showShort(BarListenerActivity.this, "请求失败，请稍后再试");
                } else {
                    Log.e("result", result + "--");
                    getXYValues(result);
                }
            }
        }
    };

    /**
     * Each element of "list" becomes a MeterValues, one series per selected meter. No series at
     * all hides the chart and shows the label without a number. Otherwise the series fill the
     * value lists in order, and the label and chart are drawn from them. A non-zero "success"
     * shows a failure toast and leaves the chart as it was.
     */
    private void getXYValues(String result) {
        try {
            JSONObject obj = new JSONObject(result);
            int success = obj.getInt("success");
            if (success == 0) {
                JSONArray array = obj.getJSONArray("list");
                values = new ArrayList<MeterValues>();
                Gson gson = new Gson();
                for (int i = 0; i < array.length(); i++) {
                    MeterValues meterValues = gson.fromJson(array.get(i).toString(), MeterValues.class);
                    values.add(meterValues);
                }
                if (values.size() == 0) {
                    T.showShort(this, "当前暂无数据哦");
                    setNotFoundValue();
                    barChart.setVisibility(View.INVISIBLE);
                } else {
                    barChart.setVisibility(View.VISIBLE);
                    // Server series fill valueList, valueList2 and valueList3 in order. count
                    // sets how many bars DrawBarChart keeps visible (6, 8 or 12).
                    if (values.size() == 1) {
                        valueList = values.get(0).list;
                        count = 1;
                    } else if (values.size() == 2) {
                        valueList = values.get(0).list;
                        valueList2 = values.get(1).list;
                        count = 2;
                    } else if (values.size() == 3) {
                        valueList = values.get(0).list;
                        valueList2 = values.get(1).list;
                        valueList3 = values.get(2).list;
                        count = 3;
                    }
                    setFoundValue();
                    DrawBarChart.drawBarChart(barChart, name1, name2, name3, valueList, valueList2, valueList3, dayType, count);
                }
            } else {
                T.showShort(this, "查询失败，请稍后再试");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the first meter, puts today's date in tv_date and writes the number-free label as a
     * placeholder until data arrives.
     */
    private void setTextView() {
        tv_metername.setText(list.get(0).metername);
        tv_date.setText(WebConsts.getDate());
        setNotFoundValue();
    }

    /**
     * Writes only the label prefix for the current type. If type matches none of the three ids,
     * the label is left unchanged.
     */
    private void setNotFoundValue() {
        if (type.equals(WebConsts.DIANLIANG_ID)) {
            tv_nowValue.setText("最新电量：");
        } else if (type.equals(WebConsts.LENGLIANG_ID)) {
            tv_nowValue.setText("最新冷量：");
        } else if (type.equals(WebConsts.RELIANG_ID)) {
            tv_nowValue.setText("最新热量：");
        }
    }

    /**
     * Prints one latest value per selected meter, from one to three based on name2 and name3.
     * Every type uses kWh, and the y-axis label is set to kWh too.
     */
    private void setFoundValue() {
        tvY.setText("kWh");
        if (type.equals(WebConsts.DIANLIANG_ID)) {
            if (name2 == null) {
                tv_nowValue.setText("最新电量：" + getFloat(valueList) + "kWh");
            } else if (name3 == null) {
                tv_nowValue.setText("最新电量：" + getFloat(valueList) + "kWh," + getFloat(valueList2) + "kWh");
            } else {
                tv_nowValue.setText("最新电量：" + getFloat(valueList) + "kWh," + getFloat(valueList2) + "kWh," + getFloat(valueList3) + "kWh");
            }

        } else if (type.equals(WebConsts.LENGLIANG_ID)) {
            if (name2 == null) {
                tv_nowValue.setText("最新冷量：" + getFloat(valueList) + "kWh");
            } else if (name3 == null) {
                tv_nowValue.setText("最新冷量：" + getFloat(valueList) + "kWh," + getFloat(valueList2) + "kWh");
            } else {
                tv_nowValue.setText("最新冷量：" + getFloat(valueList) + "kWh," + getFloat(valueList2) + "kWh," + getFloat(valueList3) + "kWh");
            }
        } else if (type.equals(WebConsts.RELIANG_ID)) {
            if (name2 == null) {
                tv_nowValue.setText("最新热量：" + getFloat(valueList) + "kWh");
            } else if (name3 == null) {
                tv_nowValue.setText("最新热量：" + getFloat(valueList) + "kWh," + getFloat(valueList2) + "kWh");
            } else {
                tv_nowValue.setText("最新热量：" + getFloat(valueList) + "kWh," + getFloat(valueList2) + "kWh," + getFloat(valueList3) + "kWh");
            }
        }
    }

    /*
    * 保留气泡数字小数点后一位
    * */
    private float getFloat(List<MeterValue> list) {
        // A null or empty series yields 0.0.
        if (list == null || list.size() == 0) {
            return 0.0f;
        } else {
            // Takes the last reading and rounds it to one decimal. For example, 12.36 × 10 gives
            // 123.6, which rounds to 124, and 124 / 10 gives 12.4.
            return (float) Math.round(list.get(list.size() - 1).data * 10) / 10;
        }
    }

    /**
     * Resets the screen when no meter can be shown: the pickers stop responding, the chart and
     * readout row are hidden and the labels are cleared.
     */
    private void setVisibility() {
        rl_meter_select.setClickable(false);
        rl_date_select.setClickable(false);
        ll_temp.setVisibility(View.INVISIBLE);
        barChart.setVisibility(View.INVISIBLE);
        tv_metername.setText("");
        tv_date.setText("");
        tv_nowValue.setText("");
    }

    private void initData() {
        // LENGLIANG_ID also shows tv_trans, which switches between the LENGLIANG_ID and RELIANG_ID types.
        type = this.getIntent().getStringExtra("type");
        // Any type other than these two keeps the layout's default title.
        if (WebConsts.DIANLIANG_ID.equals(type)) {
            tv_title.setText("电量监测");
        } else if (WebConsts.LENGLIANG_ID.equals(type)) {
            tv_title.setText("冷量监测");
            tv_trans.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Day mode: the x-axis unit is hours, the day button is selected and the left marker is shown.
     */
    private void clickLeft() {
        tvX.setText("h  ");
        btn_day.setSelected(true);
        btn_month.setSelected(false);
        img_left.setVisibility(View.VISIBLE);
        img_right.setVisibility(View.INVISIBLE);
    }

    /**
     * Month mode: the x-axis unit is days, the month button is selected and the right marker is
     * shown.
     */
    private void clickRight() {
        tvX.setText("day");
        btn_day.setSelected(false);
        btn_month.setSelected(true);
        img_left.setVisibility(View.INVISIBLE);
        img_right.setVisibility(View.VISIBLE);
    }

    @OnClick({R.id.btn_back, R.id.btn_day, R.id.btn_month, R.id.rl_meter_select,
            R.id.rl_date_select, R.id.tv_trans})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.tv_trans:
                // tv_trans shows the type the user would switch to, so its text flips each time it
                // is tapped. All selections and series are cleared, so the new query starts again
                // from the first meter of the new type. If that query fails, they stay null.
                String switchType = tv_trans.getText().toString();
                if (switchType.equals("热量")) {
                    tv_title.setText("热量监测");
                    type = WebConsts.RELIANG_ID;
                    tv_trans.setText("冷量");
                } else if (switchType.equals("冷量")) {
                    tv_title.setText("冷量监测");
                    type = WebConsts.LENGLIANG_ID;
                    tv_trans.setText("热量");
                }
                dayType = "day";
                name1 = null;
                name2 = null;
                name3 = null;
                meterid = null;
                meterid2 = null;
                meterid3 = null;
                valueList = null;
                valueList2 = null;
                valueList3 = null;
                meterQueryWithType();
                break;
            case R.id.btn_day:
                // Tapping the mode that is already selected does nothing, so no duplicate request
                // is sent.
                if (!btn_day.isSelected()) {
                    clickLeft();
                    dayType = "day";
                    tv_date.setText(WebConsts.getDate());
                    day = tv_date.getText().toString();
                    startDrawBarChartByDay();
                }
                break;
            case R.id.btn_month:
                if (!btn_month.isSelected()) {
                    clickRight();
                    dayType = "month";
                    tv_date.setText(WebConsts.getMonth());
                    // The month range runs from the first day of the current month to today.
                    daybegin = WebConsts.getMonth() + "-01";
                    dayend = WebConsts.getDate();
                    startDrawBarChartByDay();
                }
                break;
            case R.id.rl_meter_select:
                Intent it = new Intent(this, MeterSelectActivity.class);
                // Passes the whole meter list. The picker sends the chosen subset back under the
                // same "list" key.
                it.putExtra("list", list);
                it.putExtra("type", type);
                startActivityForResult(it, REQUEST_CODE);
                break;
            case R.id.rl_date_select:
                Intent it2 = new Intent(this, DateSelectActivity.class);
                // The date picker gets dayType so it returns either "day" or the "month",
                // "daybegin" and "dayend" extras.
                it2.putExtra("type", dayType);
                startActivityForResult(it2, REQUEST_CODE);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE && resultCode == DATE_RESULT) {
            // Only the extras for the current mode are read. The new tv_date text then sets the
            // length that picks the endpoint.
            if (dayType.equals("day")) {
                day = data.getStringExtra("day");
                tv_date.setText(day);
            } else if (dayType.equals("month")) {
                month = data.getStringExtra("month");
                tv_date.setText(month);
                daybegin = data.getStringExtra("daybegin");
                dayend = data.getStringExtra("dayend");
            }
            startDrawBarChartByDay();
        }
        if (requestCode == REQUEST_CODE && resultCode == METER_RESULT) {
            ArrayList<Meter> list = (ArrayList<Meter>) data.getSerializableExtra("list");
            // Only selections of 1 to 3 meters are handled. Any other size leaves the current
            // chart alone.
            switch (list.size()) {
                case 1:
                    // The series are cleared first, so a smaller selection cannot draw a slot left
                    // over from the previous one. Unused id and name slots are set to null for the
                    // same reason.
                    valueList = null;
                    valueList2 = null;
                    valueList3 = null;
                    meterid = list.get(0).meterid;
                    meterid2 = null;
                    meterid3 = null;
                    name1 = list.get(0).metername;
                    name2 = null;
                    name3 = null;
                    tv_metername.setText(name1);
                    startDrawBarChartByDay();
                    break;
                case 2:
                    valueList = null;
                    valueList2 = null;
                    valueList3 = null;
                    meterid = list.get(0).meterid;
                    meterid2 = list.get(1).meterid;
                    meterid3 = null;
                    name1 = list.get(0).metername;
                    name2 = list.get(1).metername;
                    name3 = null;
                    tv_metername.setText(name1 + "," + name2);
                    startDrawBarChartByDay();
                    break;
                case 3:
                    valueList = null;
                    valueList2 = null;
                    valueList3 = null;
                    meterid = list.get(0).meterid;
                    meterid2 = list.get(1).meterid;
                    meterid3 = list.get(2).meterid;
                    name1 = list.get(0).metername;
                    name2 = list.get(1).metername;
                    name3 = list.get(2).metername;
                    tv_metername.setText(name1 + "," + name2 + "," + name3);
                    startDrawBarChartByDay();
                    break;
            }
        }
    }

}
