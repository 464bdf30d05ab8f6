/*
 * Draws a single white line of MeterValue readings on a LineChart, one point per reading, with
 * characters 11–15 of datadate as each x label. drawLineChart builds the LineData and computes a
 * padded maximum. It then passes both to showChart, which styles the chart, legend and axes before
 * attaching the data and animating it.
 */
package com.evtezo.beijingpems.chart;

import android.graphics.Color;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.evtezo.beijingpems.pojo.MeterValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DrawLineChart {

    /**
     * list must be non-null and non-empty: getLineData calls size on it, and getMaxValue hands its
     * values to Collections.max, which throws NoSuchElementException on an empty collection.
     */
    public static void drawLineChart(LineChart lineChart, List<MeterValue> list){
        //生成x-y轴的值数据
        LineData lineData = getLineData(list);
        float max = getMaxValue(list);
        //显示图表
        showChart(lineChart, lineData, max);
    }

    private static void showChart(LineChart lineChart, LineData lineData, float max) {
        lineChart.setDrawBorders(false);//是否在折线图上添加边框
        lineChart.setDescription(""); // 数据描述
        lineChart.setNoDataText("当前暂无数据哦"); // 如果没有数据的时候，设置显示的文字
        lineChart.setNoDataTextDescription("");//文本描述
        lineChart.invalidate();
        lineChart.setDescriptionTextSize(20);
        lineChart.setDrawGridBackground(false); // 表格是否显示网格背景
        lineChart.setGridBackgroundColor(0x70FFFFFF); // 表格网格背景颜色，半透明白色
        lineChart.setTouchEnabled(true); // 是否可以触摸
        lineChart.setDragEnabled(true); // 是否可以拖拽
        lineChart.setScaleEnabled(false);// 是否可以缩放 x和y轴, 默认是true
        lineChart.setPinchZoom(false);

        //默认为true 图例 常用于折线图
        Legend mLegend = lineChart.getLegend(); // 设置比例图标示，就是那个一组y的value的
        mLegend.setEnabled(true);
        mLegend.setForm(Legend.LegendForm.CIRCLE);// 样式
        mLegend.setFormSize(0f);// 图例形状大小
        mLegend.setTextColor(Color.WHITE);// 颜色
        mLegend.setTextSize(8f);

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
        // true forces exactly six labels, spread evenly between the axis minimum and maximum.
        leftYAxis.setLabelCount(6, true);
        leftYAxis.setDrawGridLines(false);
        leftYAxis.setGridColor(Color.WHITE);
        leftYAxis.setDrawAxisLine(true); //是否绘制轴线
        leftYAxis.setAxisLineColor(Color.WHITE); //设置绘制轴线的颜色
        leftYAxis.setAxisLineWidth(1); //设置轴线的宽度,单位dp
        // The axis minimum follows the data instead of being pinned at 0.
        leftYAxis.setStartAtZero(false);
        rightYAxis.setDrawGridLines(false);
        rightYAxis.setDrawAxisLine(false);
        rightYAxis.setAxisLineColor(Color.WHITE);
        rightYAxis.setDrawLabels(false);

        lineChart.setData(lineData); // 设置数据显示在折线图上，通过调用LineData的相关方法设置折线的属性，指定数据
        // Shows 5.5 x-index units at a time, so about six points fit on screen and the rest are
        // reached by dragging, since scaling is off.
        lineChart.setVisibleXRange(5.5f, 5.5f); //不设置这个x轴宽度会默认给10个点显示
        lineChart.animateX(2000);//数据显示动画，参数是动画执行时间ms
    }

    //折线显示的数据
    private static LineData getLineData(List<MeterValue> list) {

        //初始化x轴的值
        List<String> xvalue = new ArrayList<String>();
        // Labels and entries come from the same list in the same order, so label i names the point
        // with x index i.
        for (int i = 0; i < list.size(); i++) {
            xvalue.add(getXValues(list.get(i).datadate)); //获取x轴的值
        }

        //初始化y轴的值
        List<Entry> yvalue = new ArrayList<Entry>();
        for (int i = 0; i < list.size(); i++) {
            float data = list.get(i).data;//获取y值
            // Example: 3.46 → 34.6 → 35 → 3.5. The int from Math.round is cast to float before the
            // division by 10.
            float yvalue_value = (float) Math.round(data*10)/10;//四舍五入保留一位小数
            yvalue.add(new Entry(yvalue_value, i));
        }

        //创建折线对象
        LineDataSet dataset = new LineDataSet(yvalue, ""); // LineDataSet代表一组y的value即y代表的数据
        dataset.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value, Entry entry, int i, ViewPortHandler viewPortHandler) {
                // Float.toString text: 5 shows as 5.0, 3.5 as 3.5.
                return ""+value;
            }
        });

        dataset.setLineWidth(3);
        dataset.setCircleSize(5f);
        dataset.setColor(Color.WHITE);//折线颜色
        dataset.setCircleColor(Color.WHITE);//点的颜色
        dataset.setHighLightColor(Color.RED);//十字交叉线的颜色
        dataset.setHighlightEnabled(false);//true：是否显示点击某个点的十字交叉线，false：取消
        dataset.setValueTextColor(Color.WHITE);//折线数值显示的颜色
        dataset.setValueTextSize(10);//折线数值的字体大小

        List<LineDataSet> dataset_list = new ArrayList<LineDataSet>(); // y轴数据集合
        dataset_list.add(dataset); // 这里可以添加几组
        return new LineData(xvalue, dataset_list);
    }

    private static String getXValues(String datest) {
        // datadate must be at least 16 characters long, or substring throws
        // StringIndexOutOfBoundsException.
        return datest.substring(11, 16);
    }

    /**
     * Pads the largest reading as (max + 1) × 1.5, rounded to one decimal: max 9.0 gives 15.0, and
     * max 0.2 gives 1.8.
     */
    private static float getMaxValue(List<MeterValue> list){
        List<Float> ylist = new ArrayList<Float>();
        for (int i = 0; i < list.size(); i++) {
            ylist.add(list.get(i).data);//获取y值
        }
        float num = (Collections.max(ylist) + 1) * 1.5f;
        return (float) Math.round(num*10)/10;
    }
}
