/*
 * Draws a scrolling text wheel whose state is items and selectedIndex. onDraw places each nearby
 * row at its offset from the selected one, shifted by dragOffset. onTouchEvent grows dragOffset
 * during a move and, on release, turns either the tap position or the drag distance into a target
 * index for setSeletion. setSeletion clamps the index, clears the drag and notifies the listener,
 * so every selection from code or touch passes through it; setItems only clamps and notifies no
 * one. Row height and touch slop are fixed at construction from the display metrics.
 */
package com.evtezo.beijingpems.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of text items with the selected one in the middle row, between two lines.
 * A vertical drag scrolls it and it settles on the nearest item when let go; a tap on a row above
 * or below the middle selects that row. OnWheelViewListener hears every selection.
 */
public class WheelView extends View {

    /**
     * Called from setSeletion with the clamped index and its text, including selections made from
     * code.
     */
    public interface OnWheelViewListener {
        void onSelected(int selectedIndex, String item);
    }

    /** Rows shown above and below the middle one. */
    private static final int OFFSET = 2;

    /**
     * setItems replaces this list's contents and does not keep the caller's list.
     */
    private final List<String> items = new ArrayList<>();
    /**
     * Kept within 0..size-1 while the list is non-empty, and 0 for an empty list.
     */
    private int selectedIndex;
    private OnWheelViewListener listener;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Row height in pixels (40 dp); unless constrained, the view is five rows tall.
     */
    private final int itemHeight;
    /**
     * A release closer than this to the down point counts as a tap.
     */
    private final int touchSlop;

    /** Drag distance in pixels since the finger went down; positive scrolls to later items. */
    private float dragOffset;
    /**
     * Where the finger went down, compared on release to tell a tap from a drag.
     */
    private float downY;
    /**
     * Previous move position, so each move adds only its own change.
     */
    private float lastY;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        itemHeight = (int) (40 * density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(18 * getResources().getDisplayMetrics().scaledDensity);
        linePaint.setColor(Color.parseColor("#0a5290"));
        linePaint.setStrokeWidth(density);
    }

    public void setItems(List<String> newItems) {
        items.clear();
        items.addAll(newItems);
        // Keeps the old index when it still fits, else clamps it; e.g. index 30 with a new 28-item
        // list becomes 27.
        selectedIndex = Math.max(0, Math.min(selectedIndex, items.size() - 1));
        requestLayout();
        invalidate();
    }

    public void setOnWheelViewListener(OnWheelViewListener listener) {
        this.listener = listener;
    }

    /** Selects the item at index (clamped to the list) and tells the listener. */
    public void setSeletion(int index) {
        // In an empty list nothing can be selected, so the index and the listener are left alone.
        if (items.isEmpty()) {
            return;
        }
        selectedIndex = Math.max(0, Math.min(index, items.size() - 1));
        // Clearing the drag snaps the rows back to rest on the new selection.
        dragOffset = 0;
        invalidate();
        if (listener != null) {
            listener.onSelected(selectedIndex, items.get(selectedIndex));
        }
    }

    public int getSeletedIndex() {
        return selectedIndex;
    }

    public String getSeletedItem() {
        // Returns null for an empty list, so callers must handle that case.
        return items.isEmpty() ? null : items.get(selectedIndex);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize((int) (80 * getResources().getDisplayMetrics().density), widthMeasureSpec);
        // The default height fits the middle row plus OFFSET rows above and below, e.g. 5 x 40 =
        // 200 dp.
        int height = resolveSize(itemHeight * (OFFSET * 2 + 1), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);

        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Shifts the baseline so that the text's vertical centre falls on the row centre.
        float baselineShift = -(fm.ascent + fm.descent) / 2f;
        // One row beyond OFFSET on each side is drawn, so a row sliding in during a drag is
        // already visible.
        int first = Math.max(0, selectedIndex - OFFSET - 1);
        int last = Math.min(items.size() - 1, selectedIndex + OFFSET + 1);
        for (int i = first; i <= last; i++) {
            // Row i sits (i - selectedIndex) rows from the middle, moved up by the drag; e.g. a 20
            // px drag with 40 px rows puts the next item 20 px below the centre.
            float rowCenter = centerY + (i - selectedIndex) * itemHeight - dragOffset;
            // distance is measured in rows from the middle; the alpha below is 255 at 0 and 170 at
            // 1, and it stops at the 15% floor from 2.55 rows out.
            float distance = Math.abs(rowCenter - centerY) / itemHeight;
            // The middle row is dark, rows fade out towards the edges.
            int alpha = (int) (255 * Math.max(0.15f, 1 - distance / (OFFSET + 1)));
            // Rows within half a row of the centre count as the middle one and are drawn black.
            textPaint.setColor(distance < 0.5f ? Color.BLACK : Color.DKGRAY);
            textPaint.setAlpha(alpha);
            canvas.drawText(items.get(i), centerX, rowCenter + baselineShift, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || items.isEmpty()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = ev.getY();
                dragOffset = 0;
                if (getParent() != null) {
                    // Stops parents such as scroll containers from taking over the vertical drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moving the finger up increases dragOffset, which scrolls toward later items.
                dragOffset += lastY - ev.getY();
                lastY = ev.getY();
                // Do not drag past the first or the last item.
                float min = -selectedIndex * itemHeight;
                // E.g. 10 items, index 2 and 40 px rows allow offsets from -80 to 280 px.
                float max = (items.size() - 1 - selectedIndex) * itemHeight;
                dragOffset = Math.max(min, Math.min(max, dragOffset));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                int target;
                // Tap: the row under the finger is picked by its distance from the middle, e.g. 85
                // px below the centre with 40 px rows gives round(2.125) = 2 rows down;
                // setSeletion clamps any result to the list.
                if (Math.abs(ev.getY() - downY) < touchSlop) {
                    target = selectedIndex + Math.round((ev.getY() - getHeight() / 2f) / itemHeight);
                } else {
                    // Drag: snaps to the nearest row; e.g. 70 px with 40 px rows rounds 1.75 to 2
                    // rows.
                    target = selectedIndex + Math.round(dragOffset / itemHeight);
                }
                setSeletion(target);
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture selects nothing and settles back on the current item.
                dragOffset = 0;
                invalidate();
                return true;
        }
        // Other actions, such as a second finger going down, get View's default handling.
        return super.onTouchEvent(ev);
    }
}
