/*
 * Intro pages shown one fragment per step, with the step picking the layout from the layouts
 * array. getNextScreen and getPreviousScreen report the neighbouring Screen for the current step.
 * The last page's Next button also reports the authentication as performed.
 */
package com.jalvatra.geoopmobee.signup.ui.phone;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.application.GeoopApplication;

import roboguice.inject.InjectView;

public class Intro extends AbstractLandingFragment {

	@InjectView(R.id.next)
	private TextView next;

	/**
	 * The step is used directly as an index, so only steps 0 to 2 are valid; any other step makes
	 * getLayout throw ArrayIndexOutOfBoundsException.
	 */
	private final int[] layouts = {R.layout.landing_welcome, R.layout.landing_intro_s1, R.layout.landing_intro_s2};

	/**
	 * The step is stored under "step" in the fragment arguments; for example, newInstance(1) gives
	 * the fragment that inflates landing_intro_s1.
	 */
	public static Fragment newInstance(int step) {
		Bundle bundle = new Bundle();
		bundle.putInt("step", step);
		Fragment fragment = new Intro();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void bindViews() {
	    next.setOnClickListener(this);
	    setButtonAnimation(next);
	}

	@Override
    public int getLayout() {
        return layouts[getStep()];
    }

    @Override
    public Screen getNextScreen() {
    	// Step 2 is the last page, so forward leaves the intro for the pre-load screen; steps 0
    	// and 1 go to step + 1, e.g. 1 becomes 2.
    	if (getStep() == 2){
    		return new Screen(LandActivity.SCREEN_PRE_LOAD, 0); 
    	}else{
    		return new Screen(LandActivity.SCREEN_INTRO, getStep() + 1);            
    	}
    }

    @Override
    public Screen getPreviousScreen() {
    	if (getStep() == 0){
    		return new Screen(LandActivity.SCREEN_FINISHED, 0); 
    	}else{
    		return new Screen(LandActivity.SCREEN_INTRO, getStep() - 1);            
    	}
    }
    
    
    @Override
    public void onClick(View v) {
    	super.onClick(v);
    	switch (v.getId()) {
    	case R.id.next:
    		// Only Next on step 2 calls handleAuthenticationPerformed, and it runs after
    		// super.onClick has already handled the click.
    		if (getStep() == 2){
    			GeoopApplication.instance().handleAuthenticationPerformed(activity, false, false);
    		}
    		break;
    		
    	default:
    		break;
    	}
    }

}
