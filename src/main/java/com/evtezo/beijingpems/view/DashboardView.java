/*
 * Draws a gauge dial entirely in onDraw from fields that the setters update. The setters that
 * change the dial's outer extent (radius, stripe width, stripe mode) also call requestLayout so
 * that onMeasure recomputes the size; the others only invalidate. Length setters convert dp or sp
 * at once, so the fields always hold pixels. onDraw paints, in order, the face, the optional
 * translucent stripe, the main arc, the ticks with scale labels, the title, and the pointer with
 * its hub. It reuses one stroke paint, changing its colour, width and style between these steps.
 */
package com.evtezo.beijingpems.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.evtezo.beijingpems.R;

/**
 * A gauge: an arc from startAngle over sweepAngle degrees (0 is three o'clock, clockwise), split
 * into bigSliceCount big slices of sliceCountInOneBigSlice ticks each, with the scale value
 * (0 to maxValue) at each big tick, a header title above the centre and a pointer at
 * realTimeValue / maxValue of the sweep. An optional stripe (stripeWidth > 0) runs along the arc,
 * on it (NORMAL), inside it (INNER) or outside it (OUTER). Everything sits on a round face of
 * colour view_dashboard_face.
 * Lengths are given in dp and the measure text size in sp.
 */
public class DashboardView extends View {

    /**
     * Where the stripe sits relative to the main arc; stripeRadius turns the mode into a radius,
     * and onMeasure grows the view only for OUTER.
     */
    public enum StripeMode {NORMAL, INNER, OUTER}

    /**
     * Arc radius in pixels, 80 dp unless set.
     */
    private float radius;
    private int arcColor = Color.WHITE;
    private int textColor = Color.BLACK;
    private float startAngle = 135;
    private float sweepAngle = 270;
    private float pointerRadius;
    private int bigSliceCount = 10;
    private int sliceCountInOneBigSlice = 5;
    private float maxValue = 100;
    /**
     * Stored unclamped; only the pointer's angle is limited to the 0..maxValue range, in onDraw.
     */
    private float realTimeValue;
    private float measureTextSize;
    /**
     * Distance in pixels above the centre at which the title's baseline is drawn.
     */
    private float headerRadius;
    private String headerTitle = "";
    /**
     * A width of 0 or less turns the stripe off.
     */
    private float stripeWidth;
    private StripeMode stripeMode = StripeMode.NORMAL;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint facePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused bounds for every drawArc call, so onDraw allocates no rectangles.
     */
    private final RectF rect = new RectF();

    public DashboardView(Context context) {
        this(context, null);
    }

    public DashboardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DashboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        radius = dp(80);
        pointerRadius = dp(60);
        headerRadius = dp(40);
        measureTextSize = sp(12);
        arcPaint.setStyle(Paint.Style.STROKE);
        // Round caps also round the ends of the ticks and the pointer, because they are drawn with
        // this same paint.
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setTextAlign(Paint.Align.CENTER);
        facePaint.setColor(getResources().getColor(R.color.view_dashboard_face));
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }

    public void setRadius(int radiusDp) {
        radius = dp(radiusDp);
        requestLayout();
        invalidate();
    }

    public void setArcColor(int color) {
        arcColor = color;
        invalidate();
    }

    public void setTextColor(int color) {
        textColor = color;
        invalidate();
    }

    public void setStartAngle(int degrees) {
        startAngle = degrees;
        invalidate();
    }

    public void setPointerRadius(int radiusDp) {
        pointerRadius = dp(radiusDp);
        invalidate();
    }

    public void setSweepAngle(int degrees) {
        sweepAngle = degrees;
        invalidate();
    }

    public void setBigSliceCount(int count) {
        // Kept at 1 or more because the tick total built from it is a divisor in onDraw.
        bigSliceCount = Math.max(1, count);
        invalidate();
    }

    public void setSliceCountInOneBigSlice(int count) {
        // Kept at 1 or more because it is both a factor of the tick total and the modulus that
        // marks the big ticks.
        sliceCountInOneBigSlice = Math.max(1, count);
        invalidate();
    }

    /**
     * At 0 or below the pointer stays at the start angle; the labels always run linearly from 0 to
     * this value.
     */
    public void setMaxValue(int value) {
        maxValue = value;
        invalidate();
    }

    public void setRealTimeValue(float value) {
        realTimeValue = value;
        invalidate();
    }

    public float getRealTimeValue() {
        return realTimeValue;
    }

    public void setMeasureTextSize(int sizeSp) {
        measureTextSize = sp(sizeSp);
        invalidate();
    }

    public void setHeaderRadius(int radiusDp) {
        headerRadius = dp(radiusDp);
        invalidate();
    }

    public void setHeaderTitle(String title) {
        headerTitle = title == null ? "" : title;
        invalidate();
    }

    public void setStripeWidth(int widthDp) {
        stripeWidth = dp(widthDp);
        requestLayout();
        invalidate();
    }

    public void setStripeMode(StripeMode mode) {
        stripeMode = mode == null ? StripeMode.NORMAL : mode;
        requestLayout();
        invalidate();
    }

    /** Distance from the centre to the stripe's middle line. */
    private float stripeRadius() {
        switch (stripeMode) {
            case INNER:
                // The extra 2 dp leaves a gap from the arc; e.g. radius 80 dp and stripe 10 dp
                // give a 73 dp middle line, so the stripe spans 68 to 78 dp.
                return radius - stripeWidth / 2 - dp(2);
            case OUTER:
                // E.g. radius 80 dp and stripe 10 dp give 87 dp, so the stripe spans 82 to 92 dp.
                return radius + stripeWidth / 2 + dp(2);
            default:
                return radius;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The 4 dp margin matches the face circle drawn in onDraw.
        float outer = radius + dp(4);
        if (stripeWidth > 0 && stripeMode == StripeMode.OUTER) {
            // E.g. radius 80 dp and an outer stripe of 10 dp give outer = 84 + 12 = 96 dp, so the
            // size is 192 dp before padding.
            outer += stripeWidth + dp(2);
        }
        int size = (int) (2 * outer);
        setMeasuredDimension(resolveSize(size + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(size + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Everything is centred in the view, so padding only enlarges the measured size and never
        // shifts the drawing.
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        canvas.drawCircle(cx, cy, radius + dp(4), facePaint);

        if (stripeWidth > 0) {
            float r = stripeRadius();
            arcPaint.setColor(arcColor);
            arcPaint.setAlpha(90);
            arcPaint.setStrokeWidth(stripeWidth);
            rect.set(cx - r, cy - r, cx + r, cy + r);
            // With useCenter false, only the curved band is stroked, with no lines to the centre.
            canvas.drawArc(rect, startAngle, sweepAngle, false, arcPaint);
        }

        // Setting the colour again also restores the colour's own alpha after the translucent
        // stripe.
        arcPaint.setColor(arcColor);
        arcPaint.setStrokeWidth(dp(2));
        rect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawArc(rect, startAngle, sweepAngle, false, arcPaint);

        // Ticks point inwards from the arc; the big ones are longer and carry the scale values.
        textPaint.setColor(textColor);
        textPaint.setTextSize(measureTextSize);
        float bigTick = dp(10);
        float smallTick = dp(5);
        // total is the number of small intervals, and the loop runs through i == total so both
        // ends of the arc get a tick; e.g. 10 x 5 gives 50 intervals, 51 ticks and 11 labels.
        int total = bigSliceCount * sliceCountInOneBigSlice;
        for (int i = 0; i <= total; i++) {
            double angle = Math.toRadians(startAngle + sweepAngle * i / total);
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            // Every sliceCountInOneBigSlice-th tick, starting from i = 0, is big.
            boolean big = i % sliceCountInOneBigSlice == 0;
            float inner = radius - (big ? bigTick : smallTick);
            arcPaint.setStrokeWidth(big ? dp(2) : dp(1));
            canvas.drawLine(cx + radius * cos, cy + radius * sin, cx + inner * cos, cy + inner * sin, arcPaint);
            if (big) {
                // Labels sit one text size further in than the tick's inner end, and adding a
                // third of the text size to y roughly centres them vertically on that point.
                float textR = inner - measureTextSize;
                // E.g. maxValue 100, total 50 and i = 5 give the label 10.
                canvas.drawText(formatValue(maxValue * i / total), cx + textR * cos,
                        cy + textR * sin + measureTextSize / 3, textPaint);
            }
        }

        textPaint.setTextSize(measureTextSize * 1.5f);
        canvas.drawText(headerTitle, cx, cy - headerRadius, textPaint);

        // The share is clamped to 0..1 so the pointer never leaves the arc; e.g. value 30 of 100
        // with start 135 and sweep 270 gives 135 + 81 = 216 degrees.
        float share = maxValue > 0 ? Math.max(0, Math.min(1, realTimeValue / maxValue)) : 0;
        double pointerAngle = Math.toRadians(startAngle + sweepAngle * share);
        arcPaint.setStrokeWidth(dp(3));
        arcPaint.setColor(textColor);
        canvas.drawLine(cx, cy, cx + pointerRadius * (float) Math.cos(pointerAngle),
                cy + pointerRadius * (float) Math.sin(pointerAngle), arcPaint);
        // The hub is filled, then the style returns to STROKE, because the next onDraw draws its
        // arcs with this paint.
        arcPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, dp(5), arcPaint);
        arcPaint.setStyle(Paint.Style.STROKE);
    }

    /** Whole values without decimals ("2"), others with one ("0.2"). */
    private static String formatValue(float value) {
        // Compares the float with its rounded int; e.g. 2.0 gives "2", 0.2 gives "0.2", and 0.25
        // gives round(2.5) / 10 = "0.3".
        return value == Math.round(value) ? String.valueOf(Math.round(value))
                : String.valueOf(Math.round(value * 10) / 10f);
    }
}
