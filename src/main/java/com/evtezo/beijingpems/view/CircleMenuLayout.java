/*
 * Lays out menu items evenly around a circle inside a square view. setMenuItemIconsAndTexts builds
 * one vertical icon-and-label child per index. onMeasure sizes the view to the smaller screen
 * side, within the parent's limits, and every child to a quarter of that side. onLayout places
 * child i at -90 + 360*i/count degrees around the centre. Each child's click handler forwards its
 * captured index to whatever listener is set at tap time, and changing the items removes all
 * previous children first.
 */
package com.evtezo.beijingpems.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evtezo.beijingpems.R;

/**
 * A square menu whose items (an icon over a text) sit evenly on a circle, the first at the top
 * and the others clockwise. A tap on item i calls OnMenuItemClickListener.itemClick(view, i).
 */
public class CircleMenuLayout extends ViewGroup {

    /**
     * Tap callback; itemClick receives the tapped item's view and its index in creation order.
     */
    public interface OnMenuItemClickListener {
        void itemClick(View view, int pos);

        void itemCenterClick(View view);
    }

    /** An item's side as a share of the layout's side. */
    private static final float ITEM_SIZE_RATIO = 1 / 4f;

    /**
     * Read when a tap happens, so a listener set after the items were built still receives their
     * clicks; while it is null, taps do nothing.
     */
    private OnMenuItemClickListener listener;

    public CircleMenuLayout(Context context) {
        this(context, null);
    }

    public CircleMenuLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleMenuLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Replaces the items: one per icon, labelled with the text of the same index. */
    public void setMenuItemIconsAndTexts(int[] resIds, String[] texts) {
        removeAllViews();
        // The item count is the longer array's length, and missing entries become icon 0 (no
        // image) and an empty label; e.g. 3 icons and 2 texts give 3 items, the third unlabelled.
        int count = Math.max(resIds == null ? 0 : resIds.length, texts == null ? 0 : texts.length);
        for (int i = 0; i < count; i++) {
            addView(createItem(i, resIds != null && i < resIds.length ? resIds[i] : 0,
                    texts != null && i < texts.length ? texts[i] : ""));
        }
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * pos is captured by the click handler, so it must equal the child's index for itemClick to
     * report the right position.
     */
    private View createItem(final int pos, int iconRes, String text) {
        LinearLayout item = new LinearLayout(getContext());
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER_HORIZONTAL);

        ImageView icon = new ImageView(getContext());
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (iconRes != 0) {
            icon.setImageResource(iconRes);
        }
        // Height 0 with weight 1 lets the icon take whatever height the label leaves inside the
        // fixed square item.
        item.addView(icon, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        TextView label = new TextView(getContext());
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(true);
        label.setTextSize(13);
        label.setTextColor(getResources().getColor(R.color.view_circle_menu_text));
        label.setText(text);
        item.addView(label, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.itemClick(v, pos);
                }
            }
        });
        return item;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The preferred side is the smaller display dimension, so the menu fits either
        // orientation; resolveSize then applies EXACTLY or AT_MOST limits, and the smaller of
        // width and height wins to keep the view square.
        int preferred = Math.min(dm.widthPixels, dm.heightPixels);
        int side = Math.min(resolveSize(preferred, widthMeasureSpec), resolveSize(preferred, heightMeasureSpec));
        setMeasuredDimension(side, side);

        // Every item is forced to an exact square a quarter of the side; e.g. a 1080 px side gives
        // 270 px items.
        int itemSpec = MeasureSpec.makeMeasureSpec((int) (side * ITEM_SIZE_RATIO), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(itemSpec, itemSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Recomputed from the bounds actually granted rather than the measured size.
        int side = Math.min(r - l, b - t);
        int itemSize = (int) (side * ITEM_SIZE_RATIO);
        float center = side / 2f;
        // Radius of the circle through the item centres, kept small enough that each item's outer
        // edge stays inside the square; e.g. side 1080, item 270, no padding gives 540 - 135 =
        // 405.
        float radius = center - itemSize / 2f - getPaddingLeft();
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            // -90 degrees puts item 0 at the top, and because screen y grows downward, rising
            // angles go clockwise; with 4 items the angles -90, 0, 90, 180 give top, right,
            // bottom, left.
            double angle = Math.toRadians(-90 + 360.0 * i / count);
            // Subtracting half the item size turns the item's centre into its top-left corner, and
            // rounding keeps items on whole pixels.
            int left = Math.round(center + (float) (radius * Math.cos(angle)) - itemSize / 2f);
            int top = Math.round(center + (float) (radius * Math.sin(angle)) - itemSize / 2f);
            getChildAt(i).layout(left, top, left + itemSize, top + itemSize);
        }
    }
}
