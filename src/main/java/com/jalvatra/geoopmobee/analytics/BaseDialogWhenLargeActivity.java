/*
 * Lets activities appear as a centered, dimmed square popup on tablets and full screen elsewhere,
 * and supplies default dialog-button hooks that report no buttons.
 */
package com.jalvatra.geoopmobee.analytics;

import android.app.Activity;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.jalvatra.geoopmobee.utils.UIUtil;

public abstract class BaseDialogWhenLargeActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and before any content is set;
        // outside taps are also set not to finish the activity.
        requestWindowFeature(-3);
        setFinishOnTouchOutside(false);
        setSupportProgressBarIndeterminateVisibility(false);
        setProgressBarIndeterminateVisibility(false);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutId) {
        // showAsPopup runs before super.setContentView because requestWindowFeature is only
        // allowed before content is added.
        if (UIUtil.isTablet(this))
            showAsPopup(this);
        super.setContentView(layoutId);
        if (UIUtil.isTablet(this)) {

        }
    }

    public void showAsPopup(Activity activity) {
        activity.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        activity.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        WindowManager.LayoutParams params = activity.getWindow()
                .getAttributes();
        Display display = activity.getWindowManager().getDefaultDisplay();
        // Width and height are both the shorter screen side minus 50 pixels, giving a square; for
        // example, a 1200×1920 display gets a 1150×1150 window.
        params.width = Math.min(display.getWidth(), display.getHeight()) - 50;
        params.height = Math.min(display.getWidth(), display.getHeight()) - 50;
        params.gravity = Gravity.CENTER;
        params.alpha = 1.0f;
        params.dimAmount = 0.5f;

        activity.getWindow().setAttributes(params);
    }

    public boolean hasPositiveButton() {
        return false;
    }

    public boolean hasNegativeButton() {
        return false;
    }

    public String getPositiveButtonText() {
        return "";
    }

    public String getNegativeButtonText() {
        return "";
    }

    public boolean onPositiveButton() {
        return false;
    }

    public void onNegativeButton() {
    }

}
