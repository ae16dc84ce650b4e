/*
 * On click, builds a Screen for state 15, step 0, with OTP_CONFIG "1" and screen "security", and
 * asks the security fragment's activity to show it.
 */
package com.jalvatra.geoopmobee.signup.ui.mfa.ui.security;

import android.view.View;

import com.jalvatra.geoopmobee.signup.ui.phone.Screen;

import java.util.HashMap;

public final class SecurityStateFifteenClickListener implements View.OnClickListener {

    public final FragmentMFASecurity security;

    @Override
    public final void onClick(View view) {
        HashMap<String, String> map = new HashMap<>();
        map.put("OTP_CONFIG", "1");
        map.put("screen", "security");
        // State 15 is the index of FragmentMFAEmail in AbstractLandingFragment.fragments, and
        // newInstance copies this map into that fragment's arguments.
        Screen screen = new Screen.Builder().setState(15).setStep(0).setData(map).build();
        security.activity.changeScreen(screen);
    }

    public SecurityStateFifteenClickListener(final FragmentMFASecurity security) {
        this.security = security;
    }
}
