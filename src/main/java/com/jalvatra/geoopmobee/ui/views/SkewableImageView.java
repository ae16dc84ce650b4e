/*
 * Image view that can draw itself sheared horizontally by the factor mSkewX, keeping its bottom
 * edge fixed. The sheared image can reach past the view's bounds, so a skew change invalidates the
 * parent over the skewed region both before and after the change. This way both the old pixels and
 * the new ones are redrawn.
 */
package com.jalvatra.geoopmobee.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class SkewableImageView extends ImageView {
    private float mSkewX;
    public RectF mTempRect = new RectF();

    public SkewableImageView(Context context) {
        super(context);
    }

    public SkewableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SkewableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void invalidateSkewedBounds() {
        if (mSkewX != 0) {
            Matrix m = new Matrix();
            m.setSkew(-mSkewX, 0);
            // The rect from the origin to right,bottom is skewed by -mSkewX, then offset by the
            // view's position plus its translation into parent coordinates.
            mTempRect.set(0, 0, getRight(), getBottom());

            m.mapRect(mTempRect);

            mTempRect.offset(getLeft() + getTranslationX(), getTop()
                    + getTranslationY());
            View parent = (View) getParent();
            // Right and bottom get 0.5 added before the int cast, which widens the region rather
            // than cutting it short. This requires the parent to be a View.
            parent.invalidate((int) mTempRect.left, (int) mTempRect.top,
                    (int) (mTempRect.right + 0.5f), (int) (mTempRect.bottom + 0.5f));
        }
    }

    public float getSkewX() {
        return mSkewX;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mSkewX != 0) {
            // The sandwich of translations keeps the bottom row fixed while rows above shift by
            // skew times their distance from the bottom. With skew 0.2 and height 100, the top row
            // shifts 20 px left.
            canvas.translate(0, getHeight());
            canvas.skew(mSkewX, 0);
            canvas.translate(0, -getHeight());
        }
        super.onDraw(canvas);
    }

    public void setSkewX(float skewX) {
        if (skewX != mSkewX) {
            // The first call covers the area of the old skew. The second call, after the update,
            // covers the area of the new one.
            invalidateSkewedBounds();
            mSkewX = skewX;
            invalidate();
            invalidateSkewedBounds();
        }
    }
}
