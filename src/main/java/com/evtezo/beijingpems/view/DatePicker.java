package com.evtezo.beijingpems.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.evtezo.beijingpems.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Year, month and day wheels (ids year, month, day). It starts on today. The day wheel holds the
 * days of the picked month (leap years included), and picking another year or month keeps the
 * day when it exists, else moves it to the last day of the month. Years run from 1900 to 2100.
 */
public class DatePicker extends LinearLayout {

    public static final int FIRST_YEAR = 1900;
    public static final int LAST_YEAR = 2100;

    private final WheelView wvYear;
    private final WheelView wvMonth;
    private final WheelView wvDay;

    public DatePicker(Context context) {
        this(context, null);
    }

    public DatePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DatePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_date_picker, this, true);
        wvYear = (WheelView) findViewById(R.id.year);
        wvMonth = (WheelView) findViewById(R.id.month);
        wvDay = (WheelView) findViewById(R.id.day);

        wvYear.setItems(numbers(FIRST_YEAR, LAST_YEAR));
        wvMonth.setItems(numbers(1, 12));

        Calendar today = Calendar.getInstance();
        wvYear.setSeletion(today.get(Calendar.YEAR) - FIRST_YEAR);
        wvMonth.setSeletion(today.get(Calendar.MONTH));
        wvDay.setItems(numbers(1, 31));
        wvDay.setSeletion(today.get(Calendar.DAY_OF_MONTH) - 1);
        updateDays();

        WheelView.OnWheelViewListener monthChanged = new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                updateDays();
            }
        };
        wvYear.setOnWheelViewListener(monthChanged);
        wvMonth.setOnWheelViewListener(monthChanged);
    }

    /** Fills the day wheel with the days of the picked month, clamping the picked day. */
    private void updateDays() {
        int year = Integer.parseInt(getYear());
        int month = Integer.parseInt(getMonth());
        int lastDay = new GregorianCalendar(year, month - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
        int day = Math.min(wvDay.getSeletedIndex() + 1, lastDay);
        wvDay.setItems(numbers(1, lastDay));
        wvDay.setSeletion(day - 1);
    }

    private static List<String> numbers(int from, int to) {
        List<String> list = new ArrayList<>();
        for (int i = from; i <= to; i++) {
            list.add(String.valueOf(i));
        }
        return list;
    }

    public String getYear() {
        return wvYear.getSeletedItem();
    }

    public String getMonth() {
        return wvMonth.getSeletedItem();
    }

    public String getDay() {
        return wvDay.getSeletedItem();
    }
}
