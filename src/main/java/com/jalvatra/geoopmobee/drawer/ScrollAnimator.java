/*
 * Scrolls a separate content view sideways by the width of the view that runs the animation,
 * moving it right as time advances or back toward zero when reversed. The animated view's own size
 * is not changed; each frame only calls scrollTo on the content view.
 */
package com.jalvatra.geoopmobee.drawer;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ScrollAnimator extends Animation
{
	private final View mContentToScroll;
	private boolean isReverse;
    public View view;
    public int originalWidth;
    public int mParentWidth;
    public int mScrollAmount;
 
    public ScrollAnimator(View view,View contentToScroll)
    {
        this.view=view;
        mContentToScroll = contentToScroll;
        this.originalWidth=view.getWidth();
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t)
    {
        // Example: a width of 300 at t 0.5 gives 150 going forward and 300 minus 150, which is
        // 150, in reverse. At t 1 the forward run ends at 300 and the reverse run ends at 0.
        int newScrollAmount = (int)(interpolatedTime* mScrollAmount);
        newScrollAmount = isReverse ? mScrollAmount - newScrollAmount : newScrollAmount;
       
        // A negative x offset shifts the content to the right by that many pixels.
        mContentToScroll.scrollTo(-newScrollAmount, 0);
        
        mContentToScroll.requestLayout();
    }
 
    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight)
    {
        super.initialize(width, height, parentWidth, parentHeight);
        this.mParentWidth = parentWidth;
        // The scroll distance is the width of the view the animation runs on, taken when the
        // animation starts.
        this.mScrollAmount = width;
    }
 
    @Override
    public boolean willChangeBounds()
    {
        return true;
    }

	/**
	 * The flag is read on every frame, so it should be set before the animation starts.
	 */
	public void reverse(boolean isOpen) {
		this.isReverse=isOpen;
		
	}

}
