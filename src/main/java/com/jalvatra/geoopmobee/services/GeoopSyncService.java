/*
 * Android service that exposes this app's sync adapter and account authenticator binders, picking
 * one by the bind intent's action and returning null for any other action.
 */
package com.jalvatra.geoopmobee.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class GeoopSyncService extends Service {

    private static GeoopSyncAdapter mSyncAdapter = null;
    private GeoopAccountAuthenticator mAccountAuthenticator = null;

    @Override
    public IBinder onBind(Intent intent) {
        IBinder ret = null;
        String action = intent.getAction();
        if ("android.content.SyncAdapter".equals(action)) {
            ret = mSyncAdapter.getSyncAdapterBinder();
        } else if ("android.accounts.AccountAuthenticator".equals(action)) {
            ret = mAccountAuthenticator.getIBinder();
        }
        return ret;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The adapter is static, so it is built once per process and shared; the authenticator
        // field belongs to each instance, so every new service instance creates its own.
        if (mSyncAdapter == null) {
            mSyncAdapter = new GeoopSyncAdapter(true);
        }
        if(mAccountAuthenticator==null){
            mAccountAuthenticator =new GeoopAccountAuthenticator(this);
        }
    }

}
