/*
 * Avatar view that shows a user's image, or the user's initials drawn over a colour background
 * when there is no image URL, or an unassigned icon for a null or invalid user. Text size and
 * colour start from XML attributes. On each layout change the text size is recomputed from the
 * view width, and the lazily cached Paint and left strip are rebuilt. When no initials are set,
 * onDraw fills a left strip in the colour last passed to setAvatarUrl.
 */
package com.jalvatra.geoopmobee.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.models.User;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.utils.UILUtils;

import java.util.Locale;

import roboguice.util.Ln;

public class AvatarImageView extends ImageView {
    /**
     * Resolved once, when the class loads, through the application instance, so that instance must
     * exist before the first use of this view.
     */
    private static final int GP_LIGHT_BLUE = GeoopApplication.instance().getResources().getColor(R.color.gp_light_blue);
    private String initials = null;
    private float textSize = 0;
    private float originX = 0;
    private float originY = 0;
    private int mAvatarTextColour;
    private Paint paint;
    private Rect mLeftRect;
    private Paint mLeftPaint;

    public AvatarImageView(Context context) {
        // Only the text colour is set here. textSize stays 0 until onLayout computes it.
        super(context);
        mAvatarTextColour = Color.parseColor("#FFFFFF");
    }

    public AvatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAttributes(attrs);
    }

    public AvatarImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setAttributes(attrs);
    }

    private void setAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AvatarImageView);
        try {
            // indices within R.styleable.AvatarImageView: 1 = text size, 0 = text colour
            textSize = a.getDimensionPixelSize(1, 0);
            // The default is white when the attribute is absent.
            mAvatarTextColour = a.getColor(0, Color.parseColor("#FFFFFF"));
        } finally {
            // Recycled in finally, so the TypedArray is released even if reading it throws.
            a.recycle();
        }
    }

    public void bindUserModel(User userModel) {
        // Any exception, such as Color.parseColor rejecting an unparseable colour string, is
        // logged and swallowed.
        try {
            int bgColor;
            if (userModel == null || !userModel.isValidUser()) {
                // Clears the initials and sets the strip paint to colour 0 before the icon
                // background is applied.
                setAvatarUrl(null, 0);
                setBackgroundResource(R.drawable.ic_unassigned);
            } else {
                bgColor = GP_LIGHT_BLUE;
                String color = userModel.getColour();
                if (!TextUtils.isEmpty(color))
                    bgColor = Color.parseColor(color);

                // The overridden setBackgroundColor also drops any current image drawable.
                setBackgroundColor(bgColor);
                String url = userModel.getImage();

                // This must run before setInitials, because setAvatarUrl resets initials to null.
                // In the reverse order the initials would be lost.
                setAvatarUrl(url, bgColor);

                if (TextUtils.isEmpty(url)) {
                    String firstName = userModel.getFirstName();
                    String lastName = userModel.getLastName();
                    setInitials(firstName, lastName);
                }
            }
        } catch (Exception e) {
            Ln.e(e);
        }
    }

    public Rect getLeftRect() {
        // Built once and cached until the next layout change. For example, a 120 px width and an
        // avatar_left_affordance_ratio of 4 give a 30 px strip starting at the left padding.
        if (mLeftRect == null) {
            int avatarLeftAffordanceWidth = getResources()
                    .getInteger(R.integer.avatar_left_affordance_ratio);
            mLeftRect = new Rect(getPaddingLeft(), getPaddingTop(), getPaddingLeft()
                    + (getWidth() / avatarLeftAffordanceWidth), getHeight() - getPaddingBottom());
        }
        return mLeftRect;
    }

    public Paint getPaint() {
        // Cached. onLayout nulls it, so the next call picks up the new textSize.
        if (paint == null) {
            paint = new Paint();
            paint.setStrokeWidth(80);
            paint.setTextSize(textSize);
            paint.setColor(mAvatarTextColour);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        }
        return paint;
    }

    @Override
    public void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        // Initials take priority. The strip is drawn only when there are none and setAvatarUrl has
        // run.
        if (initials != null && !TextUtils.isEmpty(initials)) {
            canvas.drawText(initials, originX, originY, getPaint());
        } else if (mLeftPaint != null) {
            canvas.drawRect(getLeftRect(), mLeftPaint);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            // The baseline sits at 70% of the height and the text size is 60% of the width. For a
            // 100x100 view the text is 60 px with its baseline at y=70, and originX centres the
            // measured initials.
            int th = bottom - top;
            originY = th * 0.7f;
            paint = null;
            textSize = getWidth() * 0.6f;
            getPaint().setTextSize(textSize);
            if (initials != null)
                originX = (getWidth() - getPaint().measureText(initials)) / 2;
            // Cleared so that getLeftRect rebuilds it from the new size.
            mLeftRect = null;
        }
    }

    public void setAvatarUrl(String avatarUrl, int bgColor) {
        mLeftPaint = new Paint();
        mLeftPaint.setColor(bgColor);
        initials = null;

        UILUtils.displayImageRespectingHttpExpireHeader(GeoopApplication.instance(), avatarUrl, this);
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        // Removes any earlier image so the plain colour shows.
        setImageDrawable(null);
    }

    public void setInitials(String firstName, String lastName) {
        initials = "";

        if (!TextUtils.isEmpty(firstName)) {
            // Takes the first character of each non-empty name. For example, "ann" and "lee" give
            // "AL". Two empty names give an empty string, which onDraw treats as having no
            // initials.
            initials = initials.concat(firstName.substring(0, 1));
        }

        if (!TextUtils.isEmpty(lastName)) {
            initials = initials.concat(lastName.substring(0, 1));
        }

        initials = initials.toUpperCase(Locale.getDefault());
        // Before the first layout the width is 0, so originX is wrong until onLayout recomputes it
        // once the view has a size.
        originX = (getWidth() - getPaint().measureText(initials)) / 2;
    }
}
