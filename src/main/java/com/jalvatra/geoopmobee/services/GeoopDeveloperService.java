/*
 * Android service that hands out a binder chosen by the bind intent's action: the sync adapter
 * binder for sync-framework binds and the account authenticator binder for account-manager binds.
 * Any other action gets null.
 */
package com.jalvatra.geoopmobee.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class GeoopDeveloperService extends Service
{
    private static final Object sSyncAdapterLock = new Object();
    private static GeoopDeveloperAdapter sSyncAdapter = null;
    private DeveloperAuthenticator mAuthenticator;

    @Override
    public IBinder onBind(Intent intent)
    {
        IBinder ret = null;
        String action = intent.getAction();
        if("android.content.SyncAdapter".equals(action))
        {
            ret = sSyncAdapter.getSyncAdapterBinder();
        }
        else
        {
            if("android.accounts.AccountAuthenticator".equals(action))
            {
                ret = mAuthenticator.getIBinder();
            }
        }
        return ret;
    }

    @Override
    public void onCreate()
    {
        // The adapter is static and created only once per process under the lock, so later
        // instances of the service reuse it; the authenticator is built fresh for each instance.
        synchronized (sSyncAdapterLock)
        {
            if (sSyncAdapter == null)
            {
                sSyncAdapter = new GeoopDeveloperAdapter(getApplicationContext(), false);
            }
        }
        mAuthenticator = new DeveloperAuthenticator(this);
    }
}
