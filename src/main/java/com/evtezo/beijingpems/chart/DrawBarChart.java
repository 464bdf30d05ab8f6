/*
 * Builds a grouped bar chart on a BarChart view from up to three lists of MeterValue readings.
 * drawBarChart runs a fixed sequence: it styles the axes, turns each non-null list into bar
 * entries held in static fields, and picks the longest list to supply the x labels. It then wraps
 * each series whose label is non-null in a coloured data set, attaches the data, and sets touch,
 * legend, visible width and animation. getBarData reads the static entries that initEntriesData
 * has just written, so the two must run in that order, and every call shares and overwrites those
 * fields.
 */
package com.evtezo.beijingpems.chart;

import android.graphics.Color;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.evtezo.beijingpems.pojo.MeterValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DrawBarChart {
    /**
     * First series and its data set. initEntriesData replaces this list only when its input list
     * is non-null, so after a call with a null first list it still holds the previous call's
     * entries, and getBarData uses them whenever ch1 is non-null.
     */
    public static ArrayList<BarEntry> entries;
    public static BarDataSet dataset;

    /**
     * The second and third pairs below follow the same rule for list2/ch2 and list3/ch3.
     */
    public static ArrayList<BarEntry> entries2;
    public static BarDataSet dataset2;

    public static ArrayList<BarEntry> entries3;
    public static BarDataSet dataset3;

    /**
     * ch1, ch2 and ch3 are legend labels and also switches: a null label drops its series even if
     * the matching list has data. At least one list must be non-null, and when the longest size is
     * zero, list itself must be non-null, because the list that getLongList returns is read
     * without a null check.
     */
    public static void drawBarChart(BarChart chart, String ch1, String ch2, String ch3, List<MeterValue> list, List<MeterValue> list2, List<MeterValue> list3, String dayOrMonth, int clickNum){
        //初始化x，y轴lable
        initXYLables(chart);
        //初始化数据集
        initEntriesData(list, list2, list3);
        //得到数据最长的集合（便于初始化x轴的值）
        List<MeterValue> values = getLongList(list, list2, list3);

        
        // values supplies only the x labels. A shorter series fills just the first indices, since
        // each entry's x index is its position in its own list.
        BarData barData = getBarData(ch1, ch2, ch3, dayOrMonth, values);

        showChart(chart, barData, clickNum);
    }

    //初始化x，y轴lable
    private static void initXYLables(BarChart chart){
        XAxis xAxis = chart.getXAxis();
        // Skipping zero labels puts a label under every bar position.
        xAxis.setLabelsToSkip(0);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(Color.WHITE);
        xAxis.setDrawGridLines(false);
        xAxis.setGridColor(Color.WHITE);
        xAxis.setDrawAxisLine(true); //是否绘制轴线
        xAxis.setAxisLineColor(Color.WHITE); //设置绘制轴线的颜色
        xAxis.setAxisLineWidth(1); //设置轴线的宽度,单位dp

        YAxis leftYAxis = chart.getAxisLeft();
        YAxis rightYAxis = chart.getAxisRight();
        leftYAxis.setTextColor(Color.WHITE);
        // With false, the library may adjust the count near six to get even steps, instead of
        // forcing exactly six.
        leftYAxis.setLabelCount(6, false);
        leftYAxis.setDrawGridLines(false);
        leftYAxis.setGridColor(Color.WHITE);
        leftYAxis.setDrawAxisLine(true); //是否绘制轴线
        leftYAxis.setAxisLineColor(Color.WHITE); //设置绘制轴线的颜色
        leftYAxis.setAxisLineWidth(1); //设置轴线的宽度,单位dp

        // The right axis stays but is fully hidden, so only the left scale shows.
        rightYAxis.setDrawAxisLine(false);
        rightYAxis.setDrawGridLines(false);
        rightYAxis.setDrawLabels(false);
    }
    //初始化数据集
    private static void initEntriesData(List<MeterValue> list, List<MeterValue> list2, List<MeterValue> list3){
        // Each non-null list becomes BarEntry objects whose x index is the list position and whose
        // value is data rounded to one decimal.
        if (list!=null){
            entries = new ArrayList<BarEntry>();
            for (int i=0; i<list.size(); i++){
                float num = list.get(i).data;
                // Math.round on a float returns an int, which is cast to float before the float
                // division by 10: 12.345 → 123.45 → 123 → 12.3. Halves round up, so -2.25 → -22.5
                // → -22 → -2.2.
                float y = (float) Math.round(num*10)/10;
                entries.add(new BarEntry(y, i));
            }
        }

        if (list2!=null){
            entries2 = new ArrayList<BarEntry>();
            for (int i=0; i<list2.size(); i++){
                float num2 = list2.get(i).data;
                float y2 = (float) Math.round(num2*10)/10;
                entries2.add(new BarEntry(y2, i));
            }
        }

        if (list3!=null){
            entries3 = new ArrayList<BarEntry>();
            for (int i=0; i<list3.size(); i++){
                float num3 = list3.get(i).data;
                float y3 = (float) Math.round(num3*10)/10;
                entries3.add(new BarEntry(y3, i));
            }
        }
    }

    /**
     * Builds one label per element of list (the longest input) and adds a styled set for each
     * non-null label in first, second, third order.
     */
    private static BarData getBarData(String ch1, String ch2, String ch3, String dayOrMonth, List<MeterValue> list) {
        ////初始化x轴的值List
        List<String> xvalue = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            // getXValues returns null when dayOrMonth is neither day nor month, so every label is
            // then null.
            xvalue.add(getXValues(list.get(i).datadate, dayOrMonth)); //获取x轴的值
        }

        //初始化y轴的值List
        ArrayList<BarDataSet> dataset_list = new ArrayList<BarDataSet>();

        if (ch1 != null){
            // If list was null on this and every earlier call, entries is still null when this set
            // is built.
            dataset = new BarDataSet(entries, ch1);
            dataset.setColor(Color.parseColor("#7572ff"));
            dataset.setValueTextColor(Color.WHITE);
            dataset.setValueTextSize(10f);
            dataset.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int i, ViewPortHandler viewPortHandler) {
                    // Concatenation uses Float.toString, so 5 shows as 5.0 and 12.3 as 12.3.
                    return ""+value;
                }
            });
            dataset_list.add(dataset);
        }

        if (ch2 != null){
            dataset2 = new BarDataSet(entries2, ch2);
            dataset2.setColor(Color.parseColor("#ffd65a"));
            dataset2.setValueTextColor(Color.WHITE);
            dataset2.setValueTextSize(10f);
            dataset2.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int i, ViewPortHandler viewPortHandler) {
                    return ""+value;
                }
            });
            dataset_list.add(dataset2);
        }

        if (ch3 != null){
            dataset3 = new BarDataSet(entries3, ch3);
            dataset3.setColor(Color.parseColor("#7bff81"));
            dataset3.setValueTextColor(Color.WHITE);
            dataset3.setValueTextSize(10f);
            dataset3.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int i, ViewPortHandler viewPortHandler) {
                    return ""+value;
                }
            });
            dataset_list.add(dataset3);
        }

        // Labels and sets pair by index: the bars at x index i sit under label i.
        return new BarData(xvalue, dataset_list);
    }

    /**
     * Sets interaction, legend and window width, then loads the data. The visible range is set
     * after setData because it is applied against the loaded data.
     */
    private static void showChart(BarChart chart, BarData barData, int clickNum) {
        chart.setDrawBorders(false);//是否在柱状图上添加边框
        chart.setDescription(""); // 数据描述
        chart.setNoDataText("当前暂无数据哦"); // 如果没有数据的时候，设置显示的文字
        chart.setNoDataTextDescription("");//文本描述
        chart.invalidate();
        chart.setDrawGridBackground(false); // 表格是否显示网格背景
        chart.setTouchEnabled(true); // 是否可以触摸
        chart.setDragEnabled(true); // 是否可以拖拽
        chart.setScaleEnabled(false);// 是否可以缩放 x和y轴, 默认是true
        chart.setPinchZoom(false);
        Legend mLegend = chart.getLegend(); // 设置比例图标示 风格
        mLegend.setForm(Legend.LegendForm.SQUARE);// 样式
        mLegend.setTextColor(Color.WHITE);// 字体颜色
        mLegend.setWordWrapEnabled(true);//是否允许换行

        chart.setData(barData); // 设置数据显示在柱状图上

        //设置x轴显示多少个数值
        if(clickNum == 1){
            // clickNum 1, 2 and 3 fix the window at 6, 8 and 12 x positions, with min equal to
            // max. Any other value keeps the library's default width.
            chart.setVisibleXRange(6, 6);
        }else if(clickNum == 2){
            chart.setVisibleXRange(8, 8);
        }else if(clickNum == 3){
            chart.setVisibleXRange(12, 12);
        }
        
        // Bars grow in from left to right over five seconds.
        chart.animateX(5000);//数据显示动画，参数是动画执行时间ms
    }

    //返回三个集合list中最长的那个list
    private static List<MeterValue> getLongList(List<MeterValue> list, List<MeterValue> list2, List<MeterValue> list3) {
        // A null list counts as size 0. Ties go to the earlier argument: sizes 5, 5, 3 return
        // list, and sizes 0, 0, 0 return list even when it is null and a later list is non-null
        // but empty.
        int num1=0;
        int num2=0;
        int num3=0;

        if (list != null){
            num1 = list.size();
        }
        if (list2 != null){
            num2 = list2.size();
        }
        if (list3 != null){
            num3 = list3.size();
        }

        if (num1 >= num2 && num1 >= num3){
            return list;
        }else if (num2 >= num1 && num2 >= num3){
            return list2;
        }else if (num3 >= num1 && num3 >= num2){
            return list3;
        }
        return null;
    }
    
    /**
     * For day, the label is characters 11–15 of datadate; for month, characters 5–9. datadate must
     * be long enough or substring throws, and a null dayOrMonth throws on equals.
     */
    private static String getXValues(String datest, String dayOrMonth) {
        if (dayOrMonth.equals("day")) {
            return datest.substring(11, 16);
        }else if (dayOrMonth.equals("month")) {
            return datest.substring(5, 10);
        }
        return null;
    }

    private static float getMaxValue(List<MeterValue> list){
        List<Float> ylist = new ArrayList<Float>();
        for (int i = 0; i < list.size(); i++) {
            ylist.add(list.get(i).data);//获取y值
        }
        float num = (Collections.max(ylist) + 1) * 1.5f;
        return (float) Math.round(num*10)/10;
    }

}
