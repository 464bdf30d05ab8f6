package com.evtezo.beijingpems.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView with a pull-to-refresh header row. The header is added with addHeaderView, so the
 * data rows start at position 1. Dragging down while the first row is shown opens the header;
 * letting go once it is fully open switches it to the refreshing state and calls
 * IXListViewListener.onRefresh(); stopRefresh() closes it again.
 */
public class XListView extends ListView {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    public static final String HINT_NORMAL = "下拉刷新";
    public static final String HINT_READY = "松开刷新数据";
    public static final String HINT_REFRESHING = "正在刷新...";

    /** The header opens at a fraction of the finger's travel, which makes the pull feel elastic. */
    private static final float DRAG_RATE = 1.8f;

    private final LinearLayout headerBox;
    private final TextView headerHint;
    private final int headerContentHeight;

    private IXListViewListener listener;
    private boolean pullRefreshEnabled = true;
    private boolean pullLoadEnabled;
    private boolean autoLoadEnabled;
    private boolean refreshing;
    private float lastY = -1;
    /** True while the current gesture drags the header; the list itself then neither scrolls nor clicks. */
    private boolean pulling;

    public XListView(Context context) {
        this(context, null);
    }

    public XListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public XListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        headerContentHeight = (int) (60 * getResources().getDisplayMetrics().density);

        headerHint = new TextView(context);
        headerHint.setGravity(Gravity.CENTER);
        headerHint.setTextColor(Color.GRAY);
        headerHint.setText(HINT_NORMAL);

        // The box is as tall as the visible part of the header; the hint keeps its full height and
        // sits at the bottom, so it slides into view as the box grows.
        headerBox = new LinearLayout(context);
        headerBox.setOrientation(LinearLayout.VERTICAL);
        headerBox.setGravity(Gravity.BOTTOM);
        headerBox.addView(headerHint, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, headerContentHeight));
        headerBox.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        addHeaderView(headerBox, null, false);
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnabled = enable;
        if (!enable) {
            refreshing = false;
            setHeaderVisibleHeight(0);
        }
    }

    /** Only the flag is kept: no screen turns pull-to-load on, so there is no footer row. */
    public void setPullLoadEnable(boolean enable) {
        pullLoadEnabled = enable;
    }

    /** Only the flag is kept, for the same reason as setPullLoadEnable. */
    public void setAutoLoadEnable(boolean enable) {
        autoLoadEnabled = enable;
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /** Ends the refreshing state and hides the header. */
    public void stopRefresh() {
        refreshing = false;
        headerHint.setText(HINT_NORMAL);
        setHeaderVisibleHeight(0);
    }

    public int getHeaderVisibleHeight() {
        return headerBox.getLayoutParams().height;
    }

    private void setHeaderVisibleHeight(int height) {
        LayoutParams lp = (LayoutParams) headerBox.getLayoutParams();
        lp.height = Math.max(0, height);
        headerBox.setLayoutParams(lp);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (lastY == -1) {
                    lastY = ev.getRawY();
                }
                float dy = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                int visible = getHeaderVisibleHeight();
                if (pullRefreshEnabled && !refreshing && getFirstVisiblePosition() == 0
                        && (visible > 0 || dy > 0)) {
                    setHeaderVisibleHeight(visible + (int) (dy / DRAG_RATE));
                    headerHint.setText(getHeaderVisibleHeight() > headerContentHeight ? HINT_READY : HINT_NORMAL);
                    setSelection(0);
                    if (!pulling) {
                        pulling = true;
                        cancelListTouch(ev);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastY = -1;
                if (getFirstVisiblePosition() == 0 && getHeaderVisibleHeight() > 0) {
                    releaseHeader();
                }
                if (pulling) {
                    pulling = false;
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /** Tells the ListView the gesture is over, so the row under the finger is not clicked. */
    private void cancelListTouch(MotionEvent ev) {
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    /** Pulled past the header's height: refresh, keeping the header open; otherwise close it. */
    private void releaseHeader() {
        if (!refreshing && pullRefreshEnabled && getHeaderVisibleHeight() > headerContentHeight) {
            refreshing = true;
            headerHint.setText(HINT_REFRESHING);
            setHeaderVisibleHeight(headerContentHeight);
            if (listener != null) {
                listener.onRefresh();
            }
        } else if (!refreshing) {
            headerHint.setText(HINT_NORMAL);
            setHeaderVisibleHeight(0);
        }
    }
}
