/*
 * Provides a sync adapter whose onPerformSync does nothing, so each sync the framework runs for it
 * ends at once without reading the provider or filling in the SyncResult.
 */
package com.jalvatra.geoopmobee.services;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

public class GeoopDeveloperAdapter extends AbstractThreadedSyncAdapter {

	/**
	 * Set up the sync adapter
	 */
	public GeoopDeveloperAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}

	/**
	 * Set up the sync adapter, optionally allowing parallel syncs.
	 */
	public GeoopDeveloperAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
		// allowParallelSyncs is passed to the framework, which may then run several of these no-op
		// syncs at once.
		super(context, autoInitialize, allowParallelSyncs);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
		// Do nothing.
	}

}
