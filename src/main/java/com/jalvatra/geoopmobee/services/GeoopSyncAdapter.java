/*
 * Sync adapter whose sync pass moves no data itself: onPerformSync only asks the application to
 * start an immediate background sync and then logs a debug line.
 */
package com.jalvatra.geoopmobee.services;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.SyncResult;
import android.os.Bundle;

import com.jalvatra.geoopmobee.application.GeoopApplication;

import roboguice.util.Ln;

public class GeoopSyncAdapter extends AbstractThreadedSyncAdapter {

    public GeoopSyncAdapter(boolean autoInitialize) {
        // Takes the application-wide context, and autoInitialize goes straight to the framework
        // base class.
        super(GeoopApplication.instance(), autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        GeoopApplication.instance().requestImmediateBackgroundSync();
        Ln.d("ME-1004: Excessive data usage. This refresh is done by the Google Account Sync framework");
    }
}
