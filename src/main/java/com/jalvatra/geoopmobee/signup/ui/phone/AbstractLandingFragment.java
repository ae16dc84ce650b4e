/*
 * Base for the landing and signup screens, and the factory that turns a Screen into one of them.
 * newInstance uses the Screen's state as an index into the fragments array and stores state, step
 * and every data entry in the new fragment's arguments. Android then calls onAttach, which keeps
 * the LandActivity. Next comes onCreateView, which inflates getLayout(), and finally
 * onViewCreated, which calls the subclass's bindViews. Subclasses also get a press-scale animation
 * for buttons and two field-validation helpers.
 */
package com.jalvatra.geoopmobee.signup.ui.phone;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.signup.ui.mfa.ui.email.FragmentMFAEmail;
import com.jalvatra.geoopmobee.signup.ui.mfa.ui.mobile.FragmentMFAMobile;
import com.jalvatra.geoopmobee.signup.ui.mfa.ui.otp.FragmentMFAOTP;
import com.jalvatra.geoopmobee.signup.ui.mfa.ui.security.FragmentMFASecurity;
import com.jalvatra.geoopmobee.signup.ui.mfa.ui.selection.FragmentMFASelection;
import com.jalvatra.geoopmobee.ui.views.GpEditText;
import com.jalvatra.geoopmobee.utils.validator.IValidator;

import java.lang.reflect.Constructor;
import java.util.Map;

import roboguice.util.Ln;

public abstract class AbstractLandingFragment extends RoboSherlockFragment implements
        View.OnClickListener {
    /**
     * Set in onAttach and null before that. Subclasses use it in bindViews and in click handlers
     * to change screens.
     */
    public LandActivity activity;
    /**
     * Fragment classes, indexed by screen state.
     */
    public static final Class<?>[] fragments = {PreLoad.class, Landing.class, NewAccount1.class,
                                                    NewAccount2.class, NewAccount3.class,
                                                    Intro.class, StartTrial.class, Trouble.class,
                                                    Loading.class, Exit.class, Finished.class, ChangePassword.class, TermsAndConditions.class, Login.class, FragmentMFASelection.class, FragmentMFAEmail.class, FragmentMFAMobile.class, FragmentMFAOTP.class, FragmentMFASecurity.class
    };
    private static final AccelerateInterpolator sAccelerator = new AccelerateInterpolator();
    private static final DecelerateInterpolator sDecelerator = new DecelerateInterpolator();
    /**
     * Shared press effect: ACTION_DOWN shrinks the view to 98% width and 96% height with
     * deceleration, and ACTION_UP or ACTION_CANCEL scales it back to 100% with acceleration.
     */
    private View.OnTouchListener mButtonPressListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.animate().setDuration(LandActivity.VERY_SHORT_DURATION).scaleX(0.98f).scaleY(0.96f).setInterpolator(sDecelerator);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.animate().setDuration(LandActivity.SHORT_DURATION).scaleX(1.0f).scaleY(1.0f).setInterpolator(sAccelerator);
                    break;
            }

            // Returning false leaves the touch unconsumed, so the view's own click listener still
            // fires.
            return false;
        }
    };

    public static AbstractLandingFragment newInstance(Screen screen) {
        try {
            // The array index is the state, e.g. 0 is PreLoad, 14 FragmentMFASelection, 18
            // FragmentMFASecurity. Reordering the array changes what every state opens, and each
            // class needs a public no-argument constructor for getConstructor.
            Constructor<?> constructor = fragments[screen.getState()].getConstructor();
            Bundle args = new Bundle();
            args.putInt("state", screen.getState());
            args.putInt("step", screen.getStep());
            if (screen.getData() != null) {
                // Each data entry becomes a string argument beside "state" and "step"; a data key
                // named "state" or "step" would overwrite that entry in the Bundle.
                for (Map.Entry<String, String> entry : ((Map<String, String>) screen.getData())
                                                           .entrySet()) {
                    args.putString(entry.getKey(), entry.getValue());
                }
            }
            AbstractLandingFragment result = (AbstractLandingFragment) constructor.newInstance();
            result.setArguments(args);
            return result;
        } catch (Exception e) {
            // A state outside 0 to 18, a missing constructor or a failed instantiation is logged,
            // and the caller gets null instead of an exception.
            Ln.e(e);
            return null;
        }
    }

    /**
     * Binds all the views.
     */
    public abstract void bindViews();

    public abstract int getLayout();

    public String getName() {
        return "generic_landing";
    }

    public abstract Screen getNextScreen();

    public abstract Screen getPreviousScreen();

    public int getState() {
        // Reads the value newInstance stored. A fragment built without arguments throws here
        // because getArguments() is null.
        return getArguments().getInt("state");
    }

    public int getStep() {
        return getArguments().getInt("step");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (LandActivity) activity;
        // The fragment is not kept across configuration changes, so activity is attached again on
        // a recreated instance.
        setRetainInstance(false);
    }

    @Override
    public void onClick(View v) {
        // Only the view with id next moves forward; subclasses that override onClick call super to
        // keep this.
        if (v.getId() == R.id.next) {
            activity.changeScreen(getNextScreen());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A layout id of 0, as Exit and Finished return, skips inflation and uses the superclass's
        // view.
        if (getLayout() > 0) {
            return inflater.inflate(getLayout(), container, false);
        } else {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // bindViews runs only after super.onViewCreated has returned.
        bindViews();
    }

    public void resetField(EditText field) {
        // Removes all four compound drawables and tags the field with -1.
        field.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        field.setTag(-1);
    }

    public void setButtonAnimation(View view) {
        view.setOnTouchListener(mButtonPressListener);
    }

    public void setStep(int step) {
        // Writes into the arguments Bundle, so getStep returns the new value afterwards.
        getArguments().putInt("step", step);
    }

    public boolean validateField(EditText field) {
        try {
            // The field's R.id.field_validation_method tag must name a public no-argument method
            // on this fragment's class that returns Boolean. A missing tag, a wrong name, another
            // return type or a thrown exception ends in false.
            return (Boolean) getClass().getMethod((String) field.getTag(R.id.field_validation_method)).invoke(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean validateField(GpEditText field, IValidator<String> validator, Object... params) {

        // On a pass the field's validity state becomes 0, and on a failure it becomes 2.
        if (validator.validate(field.getText().toString())) {
            field.setValidityState(0);
            return true;
        }
        field.setValidityState(2);
        return false;
    }
}
