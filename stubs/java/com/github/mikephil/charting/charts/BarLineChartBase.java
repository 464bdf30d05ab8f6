/*
 * Stand-in for MPAndroidChart 2.1 (not served): what BarChart and LineChart share. The chart keeps
 * what it is given and draws it plainly: a left (and right) value axis, the x labels, the data
 * (drawn by the subclass), a legend and the description; the no-data text when there is no data.
 * With a visible x range set, that many x positions fill the width and dragging scrolls the rest.
 * Animation, grid, border and zoom settings are only kept.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.Locale;

public abstract class BarLineChartBase<T extends ChartData<? extends DataSet<? extends Entry>>> extends View {
    private T data;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();

    /**
     * Empty by default, so no description is drawn until one is set, unlike the library, whose
     * default description text is "Description".
     */
    private String description = "";
    /** dp */
    private float descriptionTextSize = 9f;
    private String noDataText = "No chart data available.";
    private String noDataTextDescription;

    private boolean drawBorders = false;
    private boolean drawGridBackground = true;
    private int gridBackgroundColor = Color.rgb(240, 240, 240);
    private boolean touchEnabled = true;
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;
    private boolean pinchZoom = false;
    private int animationDurationX;
    /** x positions shown at once; 0: all of them. */
    private float visibleXRangeMinimum;
    private float visibleXRangeMaximum;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DecimalFormat defaultValueFormat = new DecimalFormat("###,###,##0.0");
    private float density = 1f;
    private float slotWidth;
    private float axisMinimum;
    private float axisMaximum;
    /** px the x positions are dragged to the left */
    private float scrollOffset;
    private float maxScrollOffset;
    private float lastTouchX;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
        scrollOffset = 0;
        invalidate();
    }

    /** Drops the data, so the chart shows its no-data text. */
    public void clear() {
        setData(null);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public ViewPortHandler getViewPortHandler() {
        return viewPortHandler;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDescriptionTextSize(float size) {
        descriptionTextSize = size;
    }

    public String getNoDataText() {
        return noDataText;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setNoDataTextDescription(String text) {
        noDataTextDescription = text;
    }

    public void setDrawBorders(boolean enabled) {
        drawBorders = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setGridBackgroundColor(int color) {
        gridBackgroundColor = color;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void animateX(int durationMillis) {
        animationDurationX = durationMillis;
    }

    public float getVisibleXRangeMaximum() {
        return visibleXRangeMaximum;
    }

    /**
     * Only the maximum has an effect: it becomes the count of x positions that fill the content
     * width. The minimum is kept and never read, whereas the library turns both values into zoom
     * limits.
     */
    public void setVisibleXRange(float minXRange, float maxXRange) {
        visibleXRangeMinimum = minXRange;
        visibleXRangeMaximum = maxXRange;
        invalidate();
    }

    /** Draws the data sets inside the content area; x by xCentre, y by yPixel. */
    protected abstract void drawData(Canvas canvas, T data);

    /** Centre of an x position in px. */
    protected float xCentre(int xIndex) {
        return viewPortHandler.contentLeft() + (xIndex + 0.5f) * slotWidth - scrollOffset;
    }

    /** The y coordinate in px of a value, measured down from the view's top. */
    protected float yPixel(float value) {
        float range = axisMaximum - axisMinimum;
        return viewPortHandler.contentBottom() - (value - axisMinimum) / range * viewPortHandler.contentHeight();
    }

    /** Width of one x position in px. */
    protected float getSlotWidth() {
        return slotWidth;
    }

    protected float getAxisMinimum() {
        return axisMinimum;
    }

    protected float getAxisMaximum() {
        return axisMaximum;
    }

    protected float dp(float value) {
        return value * density;
    }

    /** The entry's value label, through the set's ValueFormatter when it has one, centred on x. */
    protected void drawValueLabel(Canvas canvas, DataSet<? extends Entry> set, Entry entry, int dataSetIndex, float x, float baseline) {
        ValueFormatter formatter = set.getValueFormatter();
        String text = formatter != null
                ? formatter.getFormattedValue(entry.getVal(), entry, dataSetIndex, viewPortHandler)
                : defaultValueFormat.format(entry.getVal());
        if (text == null) {
            return;
        }
        textPaint.setColor(set.getValueTextColor());
        textPaint.setTextSize(dp(set.getValueTextSize()));
        textPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, x, baseline, textPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        density = getResources().getDisplayMetrics().density;
        float width = getWidth();
        float height = getHeight();
        viewPortHandler.setChartDimens(width, height);
        if (data == null || data.getYValCount() <= 0) {
            drawNoData(canvas, width, height);
            return;
        }

        float[] yLabels = computeYAxis();
        float pad = dp(8);
        float left = pad;
        float right = pad;
        float top = pad;
        float bottom = pad;
        left += yLabelsWidth(axisLeft, yLabels);
        right += yLabelsWidth(axisRight, yLabels);
        float xLabelHeight = xAxis.isEnabled() && xAxis.isDrawLabelsEnabled() ? dp(xAxis.getTextSize() + 6) : 0;
        if (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
            bottom += xLabelHeight;
        } else {
            top += xLabelHeight;
        }
        float legendHeight = legend.isEnabled() ? drawLegend(null, width, 0) : 0;
        bottom += legendHeight;
        top += dp(valueRoom());
        viewPortHandler.restrainViewPort(left, top, right, bottom);
        if (viewPortHandler.contentWidth() <= 0 || viewPortHandler.contentHeight() <= 0) {
            return;
        }

        int xCount = Math.max(1, data.getXValCount());
        float visible = visibleXRangeMaximum > 0 ? Math.min(visibleXRangeMaximum, xCount) : xCount;
        slotWidth = viewPortHandler.contentWidth() / visible;
        maxScrollOffset = Math.max(0, xCount * slotWidth - viewPortHandler.contentWidth());
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScrollOffset));

        canvas.save();
        canvas.clipRect(viewPortHandler.contentLeft(), 0, viewPortHandler.contentRight(), height);
        drawData(canvas, data);
        drawXLabels(canvas);
        canvas.restore();

        drawAxisLines(canvas);
        drawYLabels(canvas, axisLeft, yLabels, viewPortHandler.contentLeft() - dp(4), Paint.Align.RIGHT);
        drawYLabels(canvas, axisRight, yLabels, viewPortHandler.contentRight() + dp(4), Paint.Align.LEFT);
        if (legend.isEnabled()) {
            drawLegend(canvas, width, height - pad - legendHeight);
        }
        if (description != null && description.length() > 0) {
            textPaint.setColor(Color.BLACK);
            textPaint.setTextSize(dp(descriptionTextSize));
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, viewPortHandler.contentRight() - dp(4), viewPortHandler.contentBottom() - dp(4), textPaint);
        }
    }

    private void drawNoData(Canvas canvas, float width, float height) {
        textPaint.setColor(Color.rgb(247, 189, 51));
        textPaint.setTextSize(dp(12));
        textPaint.setTextAlign(Paint.Align.CENTER);
        if (noDataText != null) {
            canvas.drawText(noDataText, width / 2, height / 2, textPaint);
        }
        if (noDataTextDescription != null && noDataTextDescription.length() > 0) {
            canvas.drawText(noDataTextDescription, width / 2, height / 2 + dp(18), textPaint);
        }
    }

    /** Sets the y range shown and returns the value axis labels. */
    private float[] computeYAxis() {
        // The range and labels are worked out from the left axis's settings alone and are used for
        // both axes, unlike the library, which works out the right axis from its own settings.
        float min = data.getYMin();
        float max = data.getYMax();
        if (axisLeft.isStartAtZeroEnabled()) {
            min = Math.min(min, 0);
            max = Math.max(max, 0);
        }
        if (max - min <= 0) {
            max += 1;
            if (!axisLeft.isStartAtZeroEnabled()) {
                min -= 1;
            }
        }
        int count = axisLeft.getLabelCount();
        float[] labels;
        if (axisLeft.isForceLabelsEnabled()) {
            max += (max - min) * 0.1f;
            labels = new float[count];
            for (int i = 0; i < count; i++) {
                labels[i] = min + i * (max - min) / (count - 1);
            }
        } else {
            float step = niceStep((max - min) / (count - 1));
            min = (float) (Math.floor(min / step) * step);
            max = (float) (Math.ceil(max / step) * step);
            int n = Math.round((max - min) / step) + 1;
            labels = new float[n];
            for (int i = 0; i < n; i++) {
                labels[i] = min + i * step;
            }
        }
        axisMinimum = min;
        axisMaximum = max;
        return labels;
    }

    private static float niceStep(float raw) {
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double f = raw / magnitude;
        double nice = f <= 1 ? 1 : f <= 2 ? 2 : f <= 5 ? 5 : 10;
        return (float) (nice * magnitude);
    }

    private String yLabelText(float value, float step) {
        if (Math.abs(step - Math.round(step)) < 1e-4f) {
            return String.format(Locale.US, "%d", Math.round(value));
        }
        int decimals = (int) Math.max(1, Math.min(4, Math.ceil(-Math.log10(step))));
        return String.format(Locale.US, "%." + decimals + "f", value);
    }

    private float yLabelsWidth(YAxis axis, float[] labels) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()) {
            return 0;
        }
        textPaint.setTextSize(dp(axis.getTextSize()));
        float step = labels.length > 1 ? labels[1] - labels[0] : 1;
        float widest = 0;
        for (float value : labels) {
            widest = Math.max(widest, textPaint.measureText(yLabelText(value, step)));
        }
        return widest + dp(6);
    }

    private void drawYLabels(Canvas canvas, YAxis axis, float[] labels, float x, Paint.Align align) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()) {
            return;
        }
        textPaint.setColor(axis.getTextColor());
        textPaint.setTextSize(dp(axis.getTextSize()));
        textPaint.setTextAlign(align);
        float step = labels.length > 1 ? labels[1] - labels[0] : 1;
        for (float value : labels) {
            canvas.drawText(yLabelText(value, step), x, yPixel(value) + textPaint.getTextSize() / 3, textPaint);
        }
    }

    private void drawXLabels(Canvas canvas) {
        if (!xAxis.isEnabled() || !xAxis.isDrawLabelsEnabled()) {
            return;
        }
        textPaint.setColor(xAxis.getTextColor());
        textPaint.setTextSize(dp(xAxis.getTextSize()));
        textPaint.setTextAlign(Paint.Align.CENTER);
        int skip = xAxis.getLabelsToSkip();
        if (skip < 0) {
            float widest = 0;
            for (String label : data.getXVals()) {
                if (label != null) {
                    widest = Math.max(widest, textPaint.measureText(label));
                }
            }
            skip = Math.max(0, (int) Math.ceil((widest + dp(4)) / slotWidth) - 1);
        }
        float baseline = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM
                ? viewPortHandler.contentBottom() + dp(xAxis.getTextSize() + 3)
                : viewPortHandler.contentTop() - dp(valueRoom() + 3);
        for (int i = 0; i < data.getXVals().size(); i += skip + 1) {
            String label = data.getXVals().get(i);
            float x = xCentre(i);
            if (label != null && x > viewPortHandler.contentLeft() - slotWidth && x < viewPortHandler.contentRight() + slotWidth) {
                canvas.drawText(label, x, baseline, textPaint);
            }
        }
    }

    /** dp above the content area kept for value labels. */
    private float valueRoom() {
        float valueTextSize = 0;
        for (DataSet<? extends Entry> set : data.getDataSets()) {
            valueTextSize = Math.max(valueTextSize, set.getValueTextSize());
        }
        return valueTextSize + 4;
    }

    private void drawAxisLines(Canvas canvas) {
        linePaint.setStyle(Paint.Style.STROKE);
        if (xAxis.isEnabled() && xAxis.isDrawAxisLineEnabled()) {
            linePaint.setColor(xAxis.getAxisLineColor());
            linePaint.setStrokeWidth(dp(xAxis.getAxisLineWidth()));
            float y = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? viewPortHandler.contentBottom() : viewPortHandler.contentTop();
            canvas.drawLine(viewPortHandler.contentLeft(), y, viewPortHandler.contentRight(), y, linePaint);
        }
        if (axisLeft.isEnabled() && axisLeft.isDrawAxisLineEnabled()) {
            linePaint.setColor(axisLeft.getAxisLineColor());
            linePaint.setStrokeWidth(dp(axisLeft.getAxisLineWidth()));
            canvas.drawLine(viewPortHandler.contentLeft(), viewPortHandler.contentTop(), viewPortHandler.contentLeft(), viewPortHandler.contentBottom(), linePaint);
        }
        if (axisRight.isEnabled() && axisRight.isDrawAxisLineEnabled()) {
            linePaint.setColor(axisRight.getAxisLineColor());
            linePaint.setStrokeWidth(dp(axisRight.getAxisLineWidth()));
            canvas.drawLine(viewPortHandler.contentRight(), viewPortHandler.contentTop(), viewPortHandler.contentRight(), viewPortHandler.contentBottom(), linePaint);
        }
    }

    /**
     * Lays out one legend entry per data set (its form and label) from the left, on new rows when
     * word wrap is on; draws them when canvas is not null. Returns the legend's height.
     */
    private float drawLegend(Canvas canvas, float width, float top) {
        float pad = dp(8);
        float formSize = dp(legend.getFormSize());
        textPaint.setColor(legend.getTextColor());
        textPaint.setTextSize(dp(legend.getTextSize()));
        textPaint.setTextAlign(Paint.Align.LEFT);
        float rowHeight = Math.max(formSize, textPaint.getTextSize()) + dp(4);
        float x = pad;
        int rows = 0;
        for (DataSet<? extends Entry> set : data.getDataSets()) {
            String label = set.getLabel() == null ? "" : set.getLabel();
            float textWidth = textPaint.measureText(label);
            float entryWidth = formSize + (formSize > 0 && textWidth > 0 ? dp(4) : 0) + textWidth;
            if (entryWidth <= 0) {
                continue;
            }
            if (rows == 0) {
                rows = 1;
            } else if (legend.isWordWrapEnabled() && x + entryWidth > width - pad && x > pad) {
                rows++;
                x = pad;
            }
            if (canvas != null) {
                float centreY = top + (rows - 0.5f) * rowHeight;
                drawLegendForm(canvas, x, centreY, formSize, set.getColor());
                float textX = x + formSize + (formSize > 0 ? dp(4) : 0);
                canvas.drawText(label, textX, centreY + textPaint.getTextSize() / 3, textPaint);
            }
            x += entryWidth + dp(10);
        }
        return rows * rowHeight;
    }

    private void drawLegendForm(Canvas canvas, float x, float centreY, float size, int color) {
        if (size <= 0) {
            return;
        }
        linePaint.setColor(color);
        switch (legend.getForm()) {
            case CIRCLE:
                linePaint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(x + size / 2, centreY, size / 2, linePaint);
                break;
            case LINE:
                linePaint.setStyle(Paint.Style.STROKE);
                linePaint.setStrokeWidth(dp(3));
                canvas.drawLine(x, centreY, x + size, centreY, linePaint);
                break;
            default:
                linePaint.setStyle(Paint.Style.FILL);
                canvas.drawRect(x, centreY - size / 2, x + size, centreY + size / 2, linePaint);
                break;
        }
    }

    /** Dragging scrolls the x positions when fewer than all of them are visible. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Handles only a horizontal drag, and only when the x positions are wider than the content
        // area. Pinch zoom, double-tap zoom and tapping to highlight a value, which the library
        // supports, do nothing here.
        if (!touchEnabled || !dragEnabled || data == null || maxScrollOffset <= 0) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                scrollOffset = Math.max(0, Math.min(maxScrollOffset, scrollOffset + lastTouchX - event.getX()));
                lastTouchX = event.getX();
                invalidate();
                break;
            default:
                break;
        }
        return true;
    }
}
