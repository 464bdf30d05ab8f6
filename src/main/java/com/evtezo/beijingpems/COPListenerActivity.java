/*
 * Shows the current COP reading of one of the user's meters on a dashboard gauge, or that meter's
 * readings for the day on a line chart, depending on which tab is selected. On create it selects
 * the gauge tab, reads the meter type from the intent, sets up the gauge and asks the web service
 * for the user's meters of that type. The handler fills the meter list and requests today's data
 * for the first meter. The second handler stores those readings in valueList, and drawChart
 * renders them in the view named by switchType. Switching tabs redraws from the stored readings
 * without a new request.
 */
package com.evtezo.beijingpems;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.github.mikephil.charting.charts.LineChart;
import com.google.gson.Gson;
import com.evtezo.beijingpems.chart.DrawLineChart;
import com.evtezo.beijingpems.instance.ManageInstance;
import com.evtezo.beijingpems.pojo.Meter;
import com.evtezo.beijingpems.pojo.MeterValue;
import com.evtezo.beijingpems.utils.StatusBarUtil;
import com.evtezo.beijingpems.utils.T;
import com.evtezo.beijingpems.utils.WebConsts;
import com.evtezo.beijingpems.utils.WebserviceThread;
import com.evtezo.beijingpems.view.DashboardView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class COPListenerActivity extends BaseActivity implements AdapterView.OnItemClickListener{

    @BindView(R.id.btn_cop)
    TextView btn_cop;
    @BindView(R.id.btn_line)
    TextView btn_line;
    @BindView(R.id.rl_cop)
    RelativeLayout rl_cop;
    @BindView(R.id.rl_line)
    RelativeLayout rl_line;
    @BindView(R.id.lineChart)
    LineChart lineChart;
    @BindView(R.id.listView)
    ListView listView;
    @BindView(R.id.img_left)
    ImageView img_left;
    @BindView(R.id.img_right)
    ImageView img_right;

    @BindView(R.id.tv_value)
    TextView tv_value;
    @BindView(R.id.boardView)
    DashboardView boardView;

    /**
     * Built once the meter list arrives, so it is null until then.
     */
    SingleChoiceAdapter adapter;

    String type;//设备类型，由调用方传入
    /**
     * Both requests reuse this one field. The meter-list handler reads its result through the
     * field, while the day-data handler takes the finished thread from msg.obj.
     */
    WebserviceThread thread;
    /**
     * Together with tempMetername this identifies the selected meter: meterid is sent in the day
     * query, and the name drives the row checkmark and the same-row click check.
     */
    String meterid;
    String tempMetername;

    private float nowValue;//当前COP的具体数值

    /**
     * Replaced on each successful day query; its last element is taken as the current COP value.
     */
    List<MeterValue> valueList;
    List<Meter> list;

    /**
     * drawChart compares switchType against these two constants with equals.
     */
    private final String COP = "COP";
    private final String LINE = "折线图";

    String switchType = "COP";//标记用户点击了COP还是折线图


    @Override
    protected void setStatusBar() {
        StatusBarUtil.setColor(this, getResources().getColor(R.color.colorListener));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cop);
        ButterKnife.bind(this);
        // clickLeft runs first so the gauge panel is visible and switchType is COP before any data
        // arrives; initData must run before meterQueryWithType because type is sent with that
        // request.
        clickLeft();
        initData();
        initDashBoardView();

        // Shown by the chart while it holds no data, including after lineChart.clear().
        lineChart.setNoDataText("当前暂无数据哦");

        meterQueryWithType();
    }
    //初始化仪表盘控件
    private void initDashBoardView(){
        boardView.setRadius(95);
        boardView.setArcColor(Color.WHITE);
        boardView.setTextColor(Color.BLACK);
        boardView.setStartAngle(120);
        boardView.setPointerRadius(70);
        boardView.setSweepAngle(300);
        boardView.setBigSliceCount(10);
        boardView.setSliceCountInOneBigSlice(5);
        boardView.setMaxValue(10);
        // nowValue is still 0 here, so the pointer starts at zero until drawDashBoardView sets a
        // real value.
        boardView.setRealTimeValue(nowValue);//实际测得的值
        boardView.setMeasureTextSize(12);
        boardView.setHeaderRadius(48);
        boardView.setHeaderTitle("COP");
        //设置色带
        boardView.setStripeWidth(0);
        boardView.setStripeMode(DashboardView.StripeMode.INNER);
    }



    /**
     * Receives the meter-list response. A null result or either network-error marker string
     * disables both tab buttons, since there is no meter to display.
     */
    Handler handler = new Handler(){

        public void handleMessage(Message msg){
            // MSG_WHAT: 请求完成
            if(msg.what == WebConsts.MSG_WHAT){
                String result=thread.getResult();
                if("网络异常".equals(result)||"其他异常".equals(result)||result==null){
                    T.showShort(COPListenerActivity.this,"请求失败，请稍后再试");
                    btn_cop.setClickable(false);
                    btn_line.setClickable(false);
                }else{
                    Log.e("result",result);
                    showMeter(result);
                }
            }
        }
    };

    //查询用户下的设备
    private void meterQueryWithType(){
        // Sends the logged-in user's phone and equname with the type from the intent; a null user
        // in ManageInstance throws here.
        thread=new WebserviceThread("MeterQueryWithType",handler);
        thread.setPhone(ManageInstance.getInstance().user.phone);
        thread.setEquname(ManageInstance.getInstance().user.equname);
        thread.setType(type);
        thread.start();
    }


    /**
     *  展示设备名称
     * @param result
     */
    private void showMeter(String result){
        try {
            // A success code of 0 means the list is usable; any other code, or JSON that fails to
            // parse, disables both tabs and shows a toast.
            JSONObject object=new JSONObject(result);
            int success=object.getInt("success");
            if(success==0){
                JSONArray array=object.getJSONArray("list");
                if(array.length()==0){
                    T.showShort(this,"当前暂无设备哦，请先添加设备");
                    btn_cop.setClickable(false);
                    btn_line.setClickable(false);
                }else{
                    list=new ArrayList<>();
                    Gson gson=new Gson();
                    for(int i=0;i<array.length();i++){
                        // Each array element is turned back into JSON text and mapped by Gson onto
                        // a Meter.
                        Meter meter=gson.fromJson(array.get(i).toString(),Meter.class);
                        list.add(meter);
                    }
                    //显示到列表中
                    adapter=new SingleChoiceAdapter(this,list);
                    listView.setAdapter(adapter);
                    listView.setOnItemClickListener(this);
                    // The checkmark on each row comes from the adapter comparing names with
                    // tempMetername, not from the ListView's own checked state.
                    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);


                    //默认展示第一个设备的数据
                    meterid=list.get(0).meterid;
                    tempMetername=list.get(0).metername;
                    dataQueryByDay();
                }
            }else{
                T.showShort(this,"查询设备失败，请稍后再试");
                btn_cop.setClickable(false);
                btn_line.setClickable(false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            T.showShort(this,"请求失败，请稍后再试");
            btn_cop.setClickable(false);
            btn_line.setClickable(false);
        }


    }

    /**
     * 查询当天数据曲线
     */
    private void dataQueryByDay(){
        // Today's date comes from WebConsts.getDate(); the result goes to handler2, not handler.
        thread=new WebserviceThread("DataQueryByDay",handler2);
        thread.setMeterid(meterid);
        thread.setDay(WebConsts.getDate());//当前日期
        thread.start();
    }

    /**
     * Receives the day-data response for the selected meter; failures only show a toast and leave
     * the current display as it is.
     */
    Handler handler2=new Handler(){

        public void handleMessage(Message msg) {
            // MSG_WHAT: 请求完成
            if (msg.what == WebConsts.MSG_WHAT) {
                String result = ((WebserviceThread) msg.obj).getResult();
                if ("网络异常".equals(result) || "其他异常".equals(result) || result == null) {
                    T.showShort(COPListenerActivity.this, "请求失败，请稍后再试");
                } else {
                    Log.e("result", result);
                    getXYValues(result);
                }
            }
        }
    };

    /**
     * 解析当天数据并画图
     * @param result
     */
    private void getXYValues(String result){
        // valueList is only replaced on success, so a failed or unparsable response keeps the
        // previous meter's readings for later tab switches.
        try {
            JSONObject obj=new JSONObject(result);
            int success=obj.getInt("success");
            if(success==0){
                JSONArray array=obj.getJSONArray("list");
                valueList=new ArrayList<>();
                Gson gson=new Gson();
                for(int i=0;i<array.length();i++){
                    MeterValue value=gson.fromJson(array.get(i).toString(),MeterValue.class);
                    valueList.add(value);
                }
                // An empty day result clears the dashboard, its value and the chart, so nothing the
                // previously selected meter showed stays on screen.
                if(valueList.size()!=0){
                    drawChart();
                }else{
                    tv_value.setText("");
                    boardView.setRealTimeValue(0);
                    lineChart.clear();
                }
            }else{
                T.showShort(this,"查询失败，请稍后再试");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            T.showShort(this,"请求失败，请稍后再试");
        }
    }

    /**
     * 画图
     */
    private void drawChart(){
        // Only the visible view is drawn; the hidden one keeps its old content until its tab is
        // clicked, which calls drawChart again. For example, new data arriving while the line tab
        // is shown leaves the gauge and tv_value unchanged until the COP tab is selected.
        if(switchType.equals(COP)){
            if(valueList!=null&&valueList.size()>0){
                drawDashBoardView();
            }
        }else if(switchType.equals(LINE)){
            if(valueList!=null&&valueList.size()>0){
                DrawLineChart.drawLineChart(lineChart,valueList);
            }
        }
    }

    /**
     * 画仪表盘
     */
    private void drawDashBoardView(){
        // Rounded to one decimal place by getFloat before it is shown on the label and the gauge.
        nowValue = getFloat(valueList);//当前COP值
        tv_value.setText("       " + nowValue);
        boardView.setRealTimeValue(nowValue);
    }

    /**
     * 取最后一个数据值，保留一位小数
     */
    private float getFloat(List<MeterValue> list){
        // Returns 0 for a null or empty list, which puts the gauge back at zero.
        if(list==null || list.size()==0)
            return 0;
        else{
            MeterValue meterValue = list.get(list.size() - 1);
            // Rounds to one decimal: a value of 3.456 becomes 34.56, rounds to 35, and 35 / 10f
            // gives 3.5. Halves round upward, so -1.25 gives -1.2.
            return Math.round(meterValue.data *10) / 10f;
        }
    }

    private void initData() {
        // Null if the caller passed no "type" extra; the value is sent to the service exactly as
        // received.
        type=getIntent().getStringExtra("type");
    }

    /**
     * Shows the gauge panel, marks the COP button as selected, moves the indicator image to the
     * left and sets switchType so drawChart draws the gauge.
     */
    private void clickLeft(){
        rl_cop.setVisibility(View.VISIBLE);
        rl_line.setVisibility(View.GONE);
        btn_cop.setSelected(true);
        btn_line.setSelected(false);
        img_left.setVisibility(View.VISIBLE);
        img_right.setVisibility(View.INVISIBLE);

        switchType = COP;
    }

    /**
     * The mirror of clickLeft for the line-chart panel.
     */
    private void clickRight(){
        rl_cop.setVisibility(View.GONE);
        rl_line.setVisibility(View.VISIBLE);
        btn_cop.setSelected(false);
        btn_line.setSelected(true);
        img_left.setVisibility(View.INVISIBLE);
        img_right.setVisibility(View.VISIBLE);

        switchType = LINE;

    }

    /**
     * The tab buttons switch panels and redraw from the stored valueList; they send no new
     * request.
     */
    @OnClick({R.id.btn_back, R.id.btn_cop, R.id.btn_line})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_cop:
                clickLeft();
                //重新画图
                drawChart();
                break;
            case R.id.btn_line:
                clickRight();
                //切换为另外一个画图
                drawChart();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A change is detected by metername, so clicking the row that is already selected sends no
        // duplicate request.
        if(!tempMetername.equals(list.get(position).metername)){

            meterid = list.get(position).meterid;
            tempMetername=list.get(position).metername;

            // Refreshes the rows at once so the checkmark moves before the new day data arrives.
            adapter.notifyDataSetChanged();

            //重新查询当前设备的天数据曲线
            dataQueryByDay();
        }

    }

    /**
     * Lists the meters by name and marks the selected one with the ImageView in each row.
     */
    class SingleChoiceAdapter extends BaseAdapter{
        Context context;
        List<Meter> list;

        public SingleChoiceAdapter(Context context, List<Meter> list){
            this.context=context;
            this.list=list;
        }

        @Override
        public int getCount() {
            // A null list gives zero rows.
            return list==null?0:list.size();
        }

        @Override
        public Object getItem(int index) {
            return list.get(index);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // New row views are inflated with a ViewHolder in their tag; recycled views reuse that
            // holder and skip the lookups.
            if(view == null){
                view = LayoutInflater.from(context).inflate(R.layout.item_single_choice,null);
                holder = new ViewHolder();
                holder.tv_metername = (TextView) view.findViewById(R.id.tv_metername);
                holder.button = (ImageView) view.findViewById(R.id.button);
                view.setTag(holder);
            }else
                holder = (ViewHolder) view.getTag();
            holder.tv_metername.setText(list.get(position).metername);
            // Both branches set visibility because recycled rows may still carry the previous
            // row's state; INVISIBLE keeps the icon's space so the names stay aligned.
            if(list.get(position).metername.equals(tempMetername))
                holder.button.setVisibility(View.VISIBLE);
            else
                holder.button.setVisibility(View.INVISIBLE);
            return view;
        }

        class ViewHolder{
            TextView tv_metername;
            ImageView button;
        }
    }

}
