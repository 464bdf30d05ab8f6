/*
 * Draws up to three series of MeterValue readings as overlaid lines on one LineChart, each with
 * its own colour and legend label. drawLineChart runs a fixed sequence: it styles the axes,
 * converts each non-null list into entries stored in static fields, and takes the longest list for
 * the x labels. It then builds one line set per non-null label, attaches the data, fixes the
 * visible window and animates. getLineData reads the static entry lists that initEntriesData just
 * wrote, so the two must run in that order, and every call shares those fields.
 */
package com.evtezo.beijingpems.chart;

import android.graphics.Color;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.evtezo.beijingpems.pojo.MeterValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DrawLineCharts {
    /**
     * First series and its line set. A null input list leaves this field holding the previous
     * call's entries, and getLineData still uses them whenever ch1 is non-null.
     */
    public static ArrayList<Entry> entries;
    public static LineDataSet dataset;

    /**
     * The second and third pairs follow the same rule for list2/ch2 and list3/ch3.
     */
    public static ArrayList<Entry> entries2;
    public static LineDataSet dataset2;

    public static ArrayList<Entry> entries3;
    public static LineDataSet dataset3;

    /**
     * A null label drops its series even when its list has data. At least one list must be
     * non-null, and when the longest size is zero, list must be non-null, since the list that
     * getLongList returns is read without a null check. Each datadate must be at least 16
     * characters long.
     */
    public static void drawLineChart(LineChart chart, String ch1, String ch2, String ch3, List<MeterValue> list, List<MeterValue> list2, List<MeterValue> list3){
        //初始化x，y轴lable
        initXYLables(chart);
        //初始化数据集
        initEntriesData(list, list2, list3);
        //得到数据最长的集合（便于初始化x轴的值）
        List<MeterValue> values = getLongList(list, list2, list3);

        // values supplies only the labels. A shorter series draws over the first indices only,
        // because each entry's x index is its position in its own list.
        LineData lineData = getLineData(ch1, ch2, ch3, values);
        //显示图表
        showChart(chart, lineData);
    }

    //初始化x，y轴lable
    private static void initXYLables(LineChart lineChart){
        //X轴设定
        XAxis xAxis = lineChart.getXAxis();
        xAxis.setLabelsToSkip(0);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(Color.WHITE);
        xAxis.setDrawGridLines(false);
        xAxis.setGridColor(Color.WHITE);
        xAxis.setDrawAxisLine(true); //是否绘制轴线
        xAxis.setAxisLineColor(Color.WHITE); //设置绘制轴线的颜色
        xAxis.setAxisLineWidth(1); //设置轴线的宽度,单位dp

        //Y轴设定
        YAxis leftYAxis = lineChart.getAxisLeft();
        YAxis rightYAxis = lineChart.getAxisRight();
        leftYAxis.setTextColor(Color.WHITE);
        // false lets the library adjust the count near six for even steps, unlike DrawLineChart,
        // which forces exactly six.
        leftYAxis.setLabelCount(6, false);
        leftYAxis.setDrawGridLines(false);
        leftYAxis.setGridColor(Color.WHITE);
        leftYAxis.setDrawAxisLine(true); //是否绘制轴线
        leftYAxis.setAxisLineColor(Color.WHITE); //设置绘制轴线的颜色
        leftYAxis.setAxisLineWidth(1); //设置轴线的宽度,单位dp
        // The axis minimum follows the lowest values instead of starting at 0.
        leftYAxis.setStartAtZero(false);
        rightYAxis.setDrawGridLines(false);
        rightYAxis.setDrawAxisLine(false);
        rightYAxis.setAxisLineColor(Color.WHITE);
        rightYAxis.setDrawLabels(false);
    }
    //初始化数据集
    private static void initEntriesData(List<MeterValue> list, List<MeterValue> list2, List<MeterValue> list3){
        // Each non-null list becomes one entry per reading, with the list position as x index.
        if (list!=null){
            entries = new ArrayList<Entry>();
            for (int i=0; i<list.size(); i++){
                float num = list.get(i).data;
                float y = (float) Math.round(num*10)/10;
                // BarEntry subclasses Entry, so it fits this Entry list. The value is data rounded
                // to one decimal, e.g. 7.04 → 70.4 → 70 → 7.0.
                entries.add(new BarEntry(y, i));
            }
        }

        if (list2!=null){
            entries2 = new ArrayList<Entry>();
            for (int i=0; i<list2.size(); i++){
                float num2 = list2.get(i).data;
                float y2 = (float) Math.round(num2*10)/10;
                entries2.add(new BarEntry(y2, i));
            }
        }

        if (list3!=null){
            entries3 = new ArrayList<Entry>();
            for (int i=0; i<list3.size(); i++){
                float num3 = list3.get(i).data;
                float y3 = (float) Math.round(num3*10)/10;
                entries3.add(new BarEntry(y3, i));
            }
        }
    }

    /**
     * Label strings come from list (the longest input). Each set is added only when its label is
     * non-null, in first, second, third order, and reads the static entries written by
     * initEntriesData.
     */
    private static LineData getLineData(String ch1, String ch2, String ch3, List<MeterValue> list) {
        ////初始化x轴的值List
        List<String> xvalue = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            xvalue.add(getXValues(list.get(i).datadate)); //获取x轴的值
        }

        //初始化y轴的值List
        ArrayList<LineDataSet> dataset_list = new ArrayList<LineDataSet>();

        if (ch1 != null){
            // If list was null on this and every earlier call, entries is still null when this set
            // is built.
            dataset = new LineDataSet(entries, ch1);
            dataset.setColor(Color.parseColor("#7572ff"));
            dataset.setValueTextColor(Color.WHITE);
            dataset.setValueTextSize(10f);
            dataset.setLineWidth(3);
            dataset.setCircleSize(5f);
            dataset.setCircleColor(Color.parseColor("#7572ff"));//点的颜色
            dataset.setHighLightColor(Color.RED);//十字交叉线的颜色
            dataset.setHighlightEnabled(false);//true：是否显示点击某个点的十字交叉线，false：取消
            dataset.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int i, ViewPortHandler viewPortHandler) {
                    // Float.toString text: 5 shows as 5.0, 12.3 as 12.3.
                    return ""+value;
                }
            });
            dataset_list.add(dataset);
        }

        if (ch2 != null){
            dataset2 = new LineDataSet(entries2, ch2);
            dataset2.setColor(Color.parseColor("#7bff81"));
            dataset2.setValueTextColor(Color.WHITE);
            dataset2.setValueTextSize(10f);
            dataset2.setLineWidth(3);
            dataset2.setCircleSize(5f);
            dataset2.setCircleColor(Color.parseColor("#7bff81"));//点的颜色
            dataset2.setHighLightColor(Color.RED);//十字交叉线的颜色
            dataset2.setHighlightEnabled(false);//true：是否显示点击某个点的十字交叉线，false：取消
            dataset2.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int i, ViewPortHandler viewPortHandler) {
                    return ""+value;
                }
            });
            dataset_list.add(dataset2);
        }

        if (ch3 != null){
            dataset3 = new LineDataSet(entries3, ch3);
            dataset3.setColor(Color.parseColor("#ffb95a"));
            dataset3.setValueTextColor(Color.WHITE);
            dataset3.setValueTextSize(10f);
            dataset3.setLineWidth(3);
            dataset3.setCircleSize(5f);
            dataset3.setCircleColor(Color.parseColor("#ffb95a"));//点的颜色
            dataset3.setHighLightColor(Color.RED);//十字交叉线的颜色
            dataset3.setHighlightEnabled(false);//true：是否显示点击某个点的十字交叉线，false：取消
            dataset3.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int i, ViewPortHandler viewPortHandler) {
                    return ""+value;
                }
            });
            dataset_list.add(dataset3);
        }

        // Label i sits under the points with x index i in every set.
        return new LineData(xvalue, dataset_list);
    }

    /**
     * Styles interaction and legend, then loads the data. setVisibleXRange comes after setData
     * because it is applied against the loaded data.
     */
    private static void showChart(LineChart chart, LineData lineData){
        chart.setDrawBorders(false);//是否在折线图上添加边框
        chart.setDescription(""); // 数据描述
        chart.setNoDataText("当前暂无数据哦"); // 如果没有数据的时候，设置显示的文字
        chart.setNoDataTextDescription("");//文本描述
        chart.invalidate();
        chart.setDescriptionTextSize(20);
        chart.setDrawGridBackground(false); // 表格是否显示网格背景
        chart.setGridBackgroundColor(0x70FFFFFF); // 表格网格背景颜色，半透明白色
        chart.setTouchEnabled(true); // 是否可以触摸
        chart.setDragEnabled(true); // 是否可以拖拽
        chart.setScaleEnabled(false);// 是否可以缩放 x和y轴, 默认是true
        chart.setPinchZoom(false);

        //默认为true 图例 常用于折线图
        Legend mLegend = chart.getLegend(); // 设置比例图标值
        mLegend.setForm(Legend.LegendForm.LINE);// 样式
        mLegend.setFormSize(20f);// 图例形状大小
        mLegend.setTextColor(Color.WHITE);// 颜色
        mLegend.setWordWrapEnabled(true);//是否允许换行

        chart.setData(lineData); // 设置数据显示在折线图上，通过调用LineData的相关方法设置折线的属性，指定数据
        // A window of 5.5 x units keeps about six points on screen; the rest are reached by
        // dragging, since scaling is off.
        chart.setVisibleXRange(5.5f, 5.5f); //不设置这个x轴宽度会默认给10个点显示
        // Lines draw in from left to right over 3.5 seconds.
        chart.animateX(3500);//数据显示动画，参数是动画执行时间ms
    }

    //返回三个集合list中最长的那个list
    private static List<MeterValue> getLongList(List<MeterValue> list, List<MeterValue> list2, List<MeterValue> list3) {
        // A null list counts as size 0. Ties go to the earlier argument: sizes 4, 7, 7 return
        // list2, and sizes 0, 0, 0 return list even if it is null.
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

    private static String getXValues(String datest) {
        // Takes characters 11–15 of datadate. A shorter string throws
        // StringIndexOutOfBoundsException, and a null one throws NullPointerException.
        return datest.substring(11, 16);
    }

    private static float getMaxValue(List<MeterValue> list) {
        float c =1;

        if (list != null) {
            List<Float> ylist = new ArrayList<Float>();
            for (int i = 0; i < list.size(); i++) {
                ylist.add(list.get(i).data);//获取y值
            }
            float num = (Collections.max(ylist) + 1) * 1.5f;
            c = (float) Math.round(num * 10) / 10;
        }
        return c;
    }
}
