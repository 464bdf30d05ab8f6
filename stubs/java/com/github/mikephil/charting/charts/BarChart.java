/*
 * Stand-in for MPAndroidChart 2.1's BarChart (not served): each data set's values as bars, the
 * sets side by side at each x position, each bar labelled with its value.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

public class BarChart extends BarLineChartBase<BarData> {
    /** Part of an x position taken by its group of bars. */
    private static final float GROUP_WIDTH = 0.8f;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void drawData(Canvas canvas, BarData data) {
        List<BarDataSet> sets = data.getDataSets();
        float group = getSlotWidth() * GROUP_WIDTH;
        float bar = group / sets.size();
        float base = yPixel(Math.max(getAxisMinimum(), Math.min(0, getAxisMaximum())));
        barPaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < sets.size(); i++) {
            BarDataSet set = sets.get(i);
            barPaint.setColor(set.getColor());
            for (BarEntry e : set.getYVals()) {
                float left = xCentre(e.getXIndex()) - group / 2 + i * bar;
                float y = yPixel(e.getVal());
                canvas.drawRect(left + bar * 0.05f, Math.min(y, base), left + bar * 0.95f, Math.max(y, base), barPaint);
            }
        }
        // labels after all bars, so no bar covers one
        for (int i = 0; i < sets.size(); i++) {
            BarDataSet set = sets.get(i);
            for (BarEntry e : set.getYVals()) {
                float x = xCentre(e.getXIndex()) - group / 2 + (i + 0.5f) * bar;
                float y = yPixel(e.getVal());
                float baseline = e.getVal() >= 0 ? y - dp(3) : y + dp(set.getValueTextSize() + 3);
                drawValueLabel(canvas, set, e, i, x, baseline);
            }
        }
    }
}
