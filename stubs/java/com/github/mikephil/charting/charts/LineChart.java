/*
 * Stand-in for MPAndroidChart 2.1's LineChart (not served): each data set as a polyline through its
 * values with a circle at each point, each point labelled with its value.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

public class LineChart extends BarLineChartBase<LineData> {
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void drawData(Canvas canvas, LineData data) {
        List<LineDataSet> sets = data.getDataSets();
        for (LineDataSet set : sets) {
            path.reset();
            boolean first = true;
            for (Entry e : set.getYVals()) {
                float x = xCentre(e.getXIndex());
                float y = yPixel(e.getVal());
                if (first) {
                    path.moveTo(x, y);
                    first = false;
                } else {
                    path.lineTo(x, y);
                }
            }
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(dp(set.getLineWidth()));
            linePaint.setColor(set.getColor());
            canvas.drawPath(path, linePaint);

            // Each circle is drawn solid in the circle colour, unlike the library, which by
            // default also draws a hole in each circle.
            linePaint.setStyle(Paint.Style.FILL);
            linePaint.setColor(set.getCircleColor());
            for (Entry e : set.getYVals()) {
                canvas.drawCircle(xCentre(e.getXIndex()), yPixel(e.getVal()), dp(set.getCircleSize()), linePaint);
            }
        }
        for (int i = 0; i < sets.size(); i++) {
            LineDataSet set = sets.get(i);
            for (Entry e : set.getYVals()) {
                float baseline = yPixel(e.getVal()) - dp(set.getCircleSize() + 3);
                drawValueLabel(canvas, set, e, i, xCentre(e.getXIndex()), baseline);
            }
        }
    }
}
