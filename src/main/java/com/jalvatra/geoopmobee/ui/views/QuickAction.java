/*
 * Popup menu anchored to a view. It inflates a layout holding a title, a list, a track strip and
 * up and down arrows. show() measures that content, centres it horizontally on the screen, and
 * places it above the anchor, or below it when there is not enough room above. The arrow under the
 * anchor's centre is shown and the other hidden, and an opening animation style is chosen from
 * that arrow's position. Touches on the outer container dismiss the popup, and the dismiss
 * listener is forwarded only while mDidAction is false, which show() resets.
 */
package com.jalvatra.geoopmobee.ui.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalvatra.geoopmobee.R;

import java.util.ArrayList;
import java.util.List;

public class QuickAction extends PopupWindows implements PopupWindow.OnDismissListener {
    public static final int ANIM_GROW_FROM_LEFT = 1;
    public static final int ANIM_GROW_FROM_RIGHT = 2;
    public static final int ANIM_GROW_FROM_CENTER = 3;
    public static final int ANIM_AUTO = 4;
    private final List<ActionItem> mActionItemList = new ArrayList<>();
    private ImageView mArrowDown;
    private ImageView mArrowUp;
    private Animation mTrackAnim;
    private LayoutInflater inflater;
    private LinearLayout mTrack;
    private ListView mListview;
    private boolean mDidAction;
    private TextView mTitle;
    private int mAnimStyle;
    private OnActionItemClickListener mItemClickListener;
    private OnDismissListener mDismissListener;

    public QuickAction(Context context) {
        super(context);

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mTrackAnim = AnimationUtils.loadAnimation(context, R.anim.rail);

        mTrackAnim.setInterpolator(new Interpolator() {
            public float getInterpolation(float t) {
                // Pushes past the target area, then snaps back into place.
                // Equation for graphing: 1.2-((x*1.55)-1.1)^2
                final float inner = (t * 1.55f) - 1.1f;
                // This starts at 1.2-1.21 = -0.01 for t=0, peaks at 1.2 near t≈0.71, and ends at
                // 1.2-0.2025 = 0.9975 for t=1.
                return 1.2f - inner * inner;
            }
        });

        // Inflating here fills mRootView, mTrack, mTitle, both arrows and mListview, which the
        // methods below use without null checks.
        setRootViewId(R.layout.quickaction_layout);

        mAnimStyle = ANIM_AUTO;
    }

    private void setAnimationStyle(int screenWidth, int requestedX, boolean onTop) {
        // arrowPos is the arrow's left edge: the requested x minus half the arrow width.
        int arrowPos = requestedX - mArrowUp.getMeasuredWidth() / 2;

        switch (mAnimStyle) {
            case ANIM_GROW_FROM_LEFT:
                mWindow
                        .setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
                break;

            case ANIM_GROW_FROM_RIGHT:
                mWindow
                        .setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
                break;

            case ANIM_GROW_FROM_CENTER:
                mWindow
                        .setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
                break;

            case ANIM_AUTO:
                // ANIM_AUTO splits the width into quarters. With width 1080 the cut points are 270
                // and 810, so an arrowPos of 200 picks Left, 500 picks Center and 900 picks Right.
                if (arrowPos <= screenWidth / 4) {
                    mWindow
                            .setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
                } else if (arrowPos > screenWidth / 4 && arrowPos < 3 * (screenWidth / 4)) {
                    mWindow
                            .setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
                } else {
                    mWindow
                            .setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
                }
                break;
        }
    }

    private void showArrow(int whichArrow, int requestedX) {
        final View showArrow = (whichArrow == R.id.arrow_up) ? mArrowUp
                : mArrowDown;
        final View hideArrow = (whichArrow == R.id.arrow_up) ? mArrowDown
                : mArrowUp;

        // The up arrow's width is used for whichever arrow is shown.
        final int arrowWidth = mArrowUp.getMeasuredWidth();

        showArrow.setVisibility(View.VISIBLE);

        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow.getLayoutParams();

        // The left margin puts the arrow's centre at requestedX. For example, x=540 with a 40 px
        // arrow gives a margin of 520.
        param.leftMargin = requestedX - arrowWidth / 2;

        hideArrow.setVisibility(View.INVISIBLE);
    }

    public ActionItem getActionItem(int index) {
        return mActionItemList.get(index);
    }

    public ListView getListView() {
        return mListview;
    }

    @Override
    public void onDismiss() {
        // The listener is not forwarded when mDidAction is true. show() clears that flag on every
        // display.
        if (!mDidAction && mDismissListener != null) {
            mDismissListener.onDismiss();
        }
    }

    public void setAdapter(ListAdapter adapter) {
        mListview.setAdapter(adapter);
    }

    public void setAnimStyle(int mAnimStyle) {
        this.mAnimStyle = mAnimStyle;
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        // Passes this object as the popup-level dismiss listener, so this class's onDismiss runs
        // first and decides whether to forward to the given listener.
        setOnDismissListener(this);

        mDismissListener = listener;
    }

    public void setOrientation(int orientation) {
        mTrack.setOrientation(orientation);
    }

    public void setRootViewId(int id) {
        mRootView = inflater.inflate(id, null);
        mTrack = (LinearLayout) mRootView.findViewById(R.id.tracks);
        mTitle = (TextView) mRootView.findViewById(R.id.title);
        mArrowDown = (ImageView) mRootView.findViewById(R.id.arrow_down);
        mArrowUp = (ImageView) mRootView.findViewById(R.id.arrow_up);
        mListview = (ListView) mRootView.findViewById(R.id.list);
        mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Touches outside the tracks dismiss the popup.
        View outsideContainer = mRootView.findViewById(R.id.quickaction_container);
        outsideContainer.setOnTouchListener(new View.OnTouchListener() {
            // Touches on a view whose parent is the tracks layout pass through unhandled. Any
            // other view with a ViewGroup parent dismisses the popup and consumes the touch. A
            // view without a ViewGroup parent leaves the touch unhandled.
            public boolean onTouch(View v, MotionEvent event) {
                ViewParent parent = v.getParent();
                if (parent != null && parent instanceof ViewGroup) {
                    ViewGroup vg = (ViewGroup) parent;
                    if (vg.getId() == R.id.tracks) {
                        return false;
                    }
                    dismiss();
                    return true;
                } else {
                    return false;
                }
            }
        });
        setContentView(mRootView);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void show(View anchor) {
        preShow();

        int xPos;
        int yPos;

        final int[] location = new int[2];

        // Reset for each display, so a dismissal reports to the listener unless an action is
        // flagged afterwards.
        mDidAction = false;

        anchor.getLocationOnScreen(location);

        final Rect anchorRect = new Rect(location[0], location[1], location[0]
                + anchor.getWidth(), location[1] + anchor.getHeight());

        mRootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        final int rootWidth = mRootView.getMeasuredWidth();
        final int rootHeight = mRootView.getMeasuredHeight();

        final int screenWidth;
        final int desiredWidth;
        if (mWindowManager.getDefaultDisplay().getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            screenWidth = mWindowManager.getDefaultDisplay().getWidth();
            desiredWidth = screenWidth;
        } else {
            screenWidth = mWindowManager.getDefaultDisplay().getWidth();
            desiredWidth = screenWidth;
        }

        // The popup is centred on the screen, not on the anchor. For example, a 1080 px screen and
        // a 600 px popup give xPos 240.
        xPos = (desiredWidth - rootWidth) / 2;
        // By default the popup's bottom edge sits on the anchor's top.
        yPos = anchorRect.top - rootHeight;

        boolean onTop = true;

        // display on bottom
        if (rootHeight > anchorRect.top) {

            // Reached when the popup is taller than the space above the anchor, such as rootHeight
            // 500 with the anchor's top at 300. The popup then opens from the anchor's bottom
            // edge.
            yPos = anchorRect.bottom;

            onTop = false;
        }

        // Above the anchor the down arrow points at it; below the anchor the up arrow does.
        showArrow(((onTop) ? R.id.arrow_down : R.id.arrow_up), anchorRect
                .centerX());

        setAnimationStyle(desiredWidth, anchorRect.centerX(), onTop);

        mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);

    }

    public interface OnDismissListener {
        void onDismiss();
    }

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }
}
