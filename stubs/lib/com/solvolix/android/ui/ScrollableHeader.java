/* Stand-in for com.solvolix.android.ui.ScrollableHeader (no served jar; written from the app's calls): a bar under
 * a row of tabs that marks the page a ScrollView shows, sliding to it when the page changes. */
package com.solvolix.android.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public class ScrollableHeader extends View {
    private final Paint paint = new Paint();
    private int count = 1;
    private float position;
    private ValueAnimator animator;

    public ScrollableHeader(Context context) {
        this(context, null);
    }

    public ScrollableHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(0x2e, 0x7d, 0x32));
    }

    public void setItemsCount(int count) {
        this.count = Math.max(1, count);
        invalidate();
    }

    /** Slides the marker to the given tab over durationMillis. */
    public void onSnapToSelection(int tab, int durationMillis) {
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofFloat(position, tab);
        animator.setDuration(Math.max(0, durationMillis));
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(a -> {
            position = (Float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() / (float) count;
        canvas.drawRect(position * width, 0, (position + 1) * width, getHeight(), paint);
    }
}
