package com.jalvatra.geoopmobee.services;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.jalvatra.geoopmobee.signup.ui.phone.LandActivity;

/**
 * The authenticator of the app's account type. Adding an account from the system settings opens
 * the app's login screen, which creates the account once the user has signed in; the other
 * operations are not offered.
 */
public class GeoopAccountAuthenticator extends DeveloperAuthenticator {

    private final Context context;

    public GeoopAccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        Intent intent = new Intent(context, LandActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }
}
