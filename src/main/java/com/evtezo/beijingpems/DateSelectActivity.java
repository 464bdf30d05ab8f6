/*
 * Lets the user pick a date with a wheel DatePicker and returns it to the caller with result code
 * 5, formatted according to the "type" extra. "day" returns year-month-day under "day". "month"
 * hides the day wheel and returns year-month along with the month's first and last days. "xunjian"
 * returns year-month-day followed by "T00:00:00" under "after". Any other type finishes without
 * setting a result.
 */
package com.evtezo.beijingpems;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evtezo.beijingpems.view.DatePicker;
import com.evtezo.beijingpems.view.WheelView;

public class DateSelectActivity extends BaseActivity {
    @BindView(R.id.date_picker)
    DatePicker date_picker;
    @BindView(R.id.tv_day)
    TextView tv_day;
    @BindView(R.id.day)
    WheelView wv_day;

    /**
     * 日期类型：day、month、xunjian
     */
    String type;

    String day;
    String month;
    /**
     * 返回的月初和月末日期
     */
    String daybegin;
    String dayend;

    /**
     * Result code sent back with every returned date.
     */
    private final int DATE_RESULT=5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_date_select);
        ButterKnife.bind(this);

        initDate();
    }

    @OnClick({R.id.btn_back,R.id.btn_ok})
    public void onClick(View view){
        switch(view.getId()){
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_ok:
                // A missing or unrecognised type sets no result, but the screen still finishes.
                if("day".equals(type)){
                    returnADay();
                }else if("month".equals(type)){
                    returnAMonth();
                }else if("xunjian".equals(type)){
                    returnAAfter();
                }
                finish();
                break;
        }
    }

    private void initDate(){
        type=getIntent().getStringExtra("type");
        if("month".equals(type)){
            // Month mode needs no day, so the day label and wheel are hidden.
            tv_day.setVisibility(View.GONE);
            wv_day.setVisibility(View.GONE);
        }
    }

    /**
     * 返回日期
     */
    private void returnAAfter() {
        String aYear = date_picker.getYear();
        String aMonth = date_picker.getMonth();
        String aDay = date_picker.getDay();

        // Month "3" and day "7" are padded to "03" and "07", and the fixed midnight time is
        // appended.
        day = aYear + "-" + makeTwoWidth(aMonth) + "-" + makeTwoWidth(aDay) + "T00:00:00";

        Intent it = new Intent();
        it.putExtra("after", day);
        setResult(DATE_RESULT, it);
    }
    /**
     * 返回月，月初月末
     */
    private void returnAMonth() {
        String aYear = date_picker.getYear();
        String aMonth = date_picker.getMonth();

        month = aYear + "-" + makeTwoWidth(aMonth);
        daybegin = month + "-" + "01";
        // daybegin is always the 1st; dayend comes from getLastDay, so for month "2" it is "-28"
        // or "-29" depending on the year.
        dayend = month + "-" + getLastDay(aYear, aMonth);

        Intent it = new Intent();
        it.putExtra("month", month);
        it.putExtra("daybegin", daybegin);
        it.putExtra("dayend", dayend);
        setResult(DATE_RESULT, it);
    }

    /**
     * Leap years are those divisible by 4 but not by 100, or divisible by 400, so a year divisible
     * by 100 but not 400 gives "28". A month outside 1 to 12 leaves lastDay null, and non-numeric
     * input makes parseInt throw.
     */
    private String getLastDay(String aYear, String aMonth){
        String lastDay=null;
        int year=Integer.parseInt(aYear);
        int month=Integer.parseInt(aMonth);
        switch(month){
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                lastDay="31";
                break;
            case 4:
            case 6:
            case 9:
            case 11:
                lastDay="30";
                break;
            case 2:
                if((year%4==0&&year%100!=0)||(year%400==0)){
                    lastDay="29";
                }else{
                    lastDay="28";
                }
                break;
        }
        return lastDay;
    }

    /**
     * 返回一天
     */
    private void returnADay(){
        String aYear=date_picker.getYear();
        String aMonth=date_picker.getMonth();
        String aDay=date_picker.getDay();

        day=aYear+"-"+makeTwoWidth(aMonth)+"-"+makeTwoWidth(aDay);

        Intent it=new Intent();
        it.putExtra("day",day);
        setResult(DATE_RESULT,it);
    }



    /**
     * Pads a single character with a leading "0"; longer or empty strings are returned unchanged.
     */
    private String makeTwoWidth(String item){
        if(item.length()==1){
            item="0"+item;
        }
        return item;
    }




}
