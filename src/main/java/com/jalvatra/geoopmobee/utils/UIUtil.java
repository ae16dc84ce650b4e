/*
 * Screen-size and view helpers. It classifies the device as a tablet in two ways: from the
 * configuration's screen-size bits, or from a boolean resource. It converts dp to pixels and
 * toggles view visibility with an animation loaded from a resource id. The show and hide helpers
 * do nothing when the view is already in the target state.
 */
package com.jalvatra.geoopmobee.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.jalvatra.geoopmobee.R;

public class UIUtil {

    public static int SLIDING_TOP_ANIMATION = R.anim.grow_from_top;
    public static int SLIDING_BOTTOM_ANIMATION = R.anim.shrink_from_bottom;

    public static boolean isTablet(Context con) {
        // Masking keeps only the size bits. LARGE and XLARGE both count as tablet because the
        // constants increase with size.
        int screenLayout = con.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        boolean gt = screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        return gt;
    }

    public static boolean isTabletActivity(Context con) {
        // Reads a resource value chosen by resource qualifiers, so this can disagree with
        // isTablet.
        return con.getResources().getBoolean(R.bool.is_tablet);
    }

    public static String getIntentCategory(Context con) {
        return isTablet(con) ? "activity.ui.tablet" : "activity.ui.phone";
    }

    public static int dpToPx(int dp, Resources resources) {
        // The result is truncated, not rounded. For example, 3 dp at density 1.5 gives 4.5, which
        // becomes 4.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
        return (int) px;
    }

    public static void hideViewWithAnimation(View target, int animation) {
        // Only a visible view is hidden. INVISIBLE still keeps the view's layout space.
        if (target.getVisibility() != View.VISIBLE)
            return;

        // A previous animation is cancelled first so that two animations do not overlap.
        if (target.getAnimation() != null)
            target.getAnimation().cancel();

        target.setAnimation(AnimationUtils.loadAnimation(target.getContext(), animation));
        target.setVisibility(View.INVISIBLE);
    }

    public static void showViewWithAnimation(View target, int animation) {
        // Returns early when the view is already visible. Both INVISIBLE and GONE views are shown.
        if (target.getVisibility() == View.VISIBLE)
            return;

        if (target.getAnimation() != null)
            target.getAnimation().cancel();

        target.setAnimation(AnimationUtils.loadAnimation(target.getContext(), animation));
        target.setVisibility(View.VISIBLE);
    }
}
