/*
 * Implements every AbstractAccountAuthenticator operation as a no-op: each returns null, and
 * hasFeatures answers that none of the asked features are present. GeoopAccountAuthenticator
 * extends it and overrides only addAccount.
 */
package com.jalvatra.geoopmobee.services;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

/**
 * The authenticator of the developer sync account, which the application adds itself in debug
 * builds: it offers no operation of its own (the app's account authenticator builds on it).
 */
public class DeveloperAuthenticator extends AbstractAccountAuthenticator {

    public DeveloperAuthenticator(Context context) {
        super(context);
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        // Returns null here; GeoopAccountAuthenticator replaces this with an intent that opens its
        // login screen.
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // No label is given for any token type.
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        // Answers right away with KEY_BOOLEAN_RESULT false, whatever account or features were
        // asked about, so a feature check against this account type never matches.
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
