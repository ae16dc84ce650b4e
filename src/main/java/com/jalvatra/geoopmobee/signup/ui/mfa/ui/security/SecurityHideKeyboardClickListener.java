/*
 * Hides the soft keyboard for the security fragment's activity, then triggers the activity's back
 * navigation 100 ms later.
 */
package com.jalvatra.geoopmobee.signup.ui.mfa.ui.security;

import android.os.Handler;
import android.view.View;

import com.jalvatra.geoopmobee.utils.Utils;

public final class SecurityHideKeyboardClickListener implements View.OnClickListener {

    public final FragmentMFASecurity security;

    @Override
    public final void onClick(View view) {
        Utils.hideKeyboard(security.activity);
        // The Handler binds to the looper of the thread running onClick, so the back press runs
        // there after this click returns.
        new Handler().postDelayed(() -> security.activity.onBackPressed(), 100);
    }

    public SecurityHideKeyboardClickListener(final FragmentMFASecurity security) {
        this.security = security;
    }
}
