/*
 * Click handler that ignores every click.
 */
package com.jalvatra.geoopmobee.signup.ui.mfa.ui.security;

import android.view.View;

public final class SecurityNoOpClickListener implements View.OnClickListener {

    /**
     * One shared instance is enough because the listener holds no state.
     */
    public static final SecurityNoOpClickListener INSTANCE = new SecurityNoOpClickListener();

    @Override
    public final void onClick(View view) {
    }
}
