package com.evtezo.beijingpems.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The "add to cart" flight: a copy of an image flies inside a RelativeLayout from the image to a
 * target view, shrinking on the way, and is removed when it lands.
 */
public class AddCartAnimation {

    public static final long DURATION_MS = 500;

    private AddCartAnimation() {
    }

    /**
     * Adds a copy of from's image to parent over from, then moves its centre onto to's centre
     * while scaling it to scale, and removes it from parent at the end.
     */
    public static void AddToCart(ImageView from, TextView to, Context context, final RelativeLayout parent, float scale) {
        int[] parentLoc = new int[2];
        int[] fromLoc = new int[2];
        int[] toLoc = new int[2];
        parent.getLocationInWindow(parentLoc);
        from.getLocationInWindow(fromLoc);
        to.getLocationInWindow(toLoc);

        final ImageView flying = new ImageView(context);
        Drawable drawable = from.getDrawable();
        if (drawable != null && drawable.getConstantState() != null) {
            drawable = drawable.getConstantState().newDrawable(context.getResources()).mutate();
        }
        flying.setImageDrawable(drawable);
        flying.setScaleType(from.getScaleType());

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(from.getWidth(), from.getHeight());
        lp.leftMargin = fromLoc[0] - parentLoc[0];
        lp.topMargin = fromLoc[1] - parentLoc[1];
        parent.addView(flying, lp);

        float dx = (toLoc[0] + to.getWidth() / 2f) - (fromLoc[0] + from.getWidth() / 2f);
        float dy = (toLoc[1] + to.getHeight() / 2f) - (fromLoc[1] + from.getHeight() / 2f);
        // Scaling is about the view's centre, so the moved centre lands on the target's centre.
        flying.animate()
                .translationX(dx)
                .translationY(dy)
                .scaleX(scale)
                .scaleY(scale)
                .setDuration(DURATION_MS)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        parent.removeView(flying);
                    }
                });
    }
}
