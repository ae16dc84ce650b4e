/*
 * Autocomplete text field that carries a three-valued validity state (valid, normal, invalid). It
 * exposes that state to drawable selectors as the custom state_valid or state_invalid attribute.
 * setValidityState stores the value and refreshes the drawable state, which is rebuilt through
 * onCreateDrawableState. The value survives instance-state saving by being wrapped, together with
 * the superclass's state, in a SavedState parcel.
 */
package com.jalvatra.geoopmobee.ui.views;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.jalvatra.geoopmobee.R;

public class GpEditText extends AutoCompleteTextView {

    public static final int IS_VALID = 0;
    public static final int IS_NORMAL = 1;
    public static final int IS_INVALID = 2;
    /**
     * Single-attribute arrays that onCreateDrawableState merges in, one at a time.
     */
    private static final int[] STATE_VALID = {R.attr.state_valid};
    private static final int[] STATE_INVALID = {R.attr.state_invalid};
    private int mValidityState = IS_NORMAL;

    public GpEditText(Context context) {
        super(context);
    }

    public GpEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GpEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public int getValidityState() {
        return mValidityState;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so mergeDrawableStates has room for the single added attribute.
        // IS_NORMAL adds nothing and leaves that slot unused.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        switch (mValidityState) {
            case IS_VALID:
                mergeDrawableStates(drawableState, STATE_VALID);
                break;
            case IS_INVALID:
                mergeDrawableStates(drawableState, STATE_INVALID);
                break;
        }
        return drawableState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // A Parcelable not built by this class goes to the superclass unchanged, and the validity
        // state keeps its current value.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        mValidityState = ss.mValidityState;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.mValidityState = mValidityState;
        return ss;
    }

    /**
     * Expects one of the three IS_ constants. Any other value merges no extra state, just as
     * IS_NORMAL does.
     */
    public void setValidityState(int validitityState) {
        mValidityState = validitityState;
        refreshDrawableState();
    }


    public static class SavedState extends View.BaseSavedState {
        /**
         * Lets the framework rebuild a SavedState from a parcel through the private Parcel
         * constructor.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        private int mValidityState;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads in the same order writeToParcel writes: the superclass data first, then the
         * validity int.
         */
        private SavedState(Parcel in) {
            super(in);
            mValidityState = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(mValidityState);
        }
    }
}
