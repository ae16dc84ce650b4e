/*
 * An Animation that grows a view's layout width toward its parent's width, or shrinks it back when
 * reversed. initialize records the current width and the parent width, and each frame adds or
 * subtracts an interpolated share of the gap between the parent width and the width recorded on
 * the last forward start.
 */
package com.jalvatra.geoopmobee.drawer;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ObjectAnimator extends Animation
{
	private boolean isReverse;
    public View view;
    public int originalWidth;
    public int maxWidth;
    public int currentWidth;
 
    public ObjectAnimator(View view)
    {
        this.view=view;
        this.originalWidth=view.getWidth();
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t)
    {
        // Example: start width 200 and parent width 800. Forward runs 200 to 800, since at t 0.5
        // the width is 200 plus 300. A reverse started at 800 keeps 200 as the start width and
        // runs 800 down to 200.
        int newWidth = (int)(interpolatedTime*(maxWidth-originalWidth));
        newWidth=isReverse?-newWidth:newWidth;
        view.getLayoutParams().width = currentWidth + newWidth;
 
        view.requestLayout();
    }
 
    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight)
    {
        super.initialize(width, height, parentWidth, parentHeight);
        
        // The framework passes the animated view's size and its parent's size when the animation
        // starts.
        this.maxWidth=parentWidth;
        this.currentWidth = width;
        // A reverse run keeps the earlier start width, so it returns the view to the size it had
        // before growing.
        if (!isReverse)
        {
            this.originalWidth = width;
        }
    }
 
    @Override
    public boolean willChangeBounds()
    {
        return true;
    }
	/**
	 * initialize and applyTransformation both read this flag, so it has to be set before the
	 * animation starts.
	 */
	public void reverse(boolean reverse) {
		this.isReverse=reverse;
		
	}

}
