package com.jalvatra.geoopmobee;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * An in-app broadcast that a data URI changed. A receiver is registered with a regular expression
 * on the URI path (for example "/notes/.*") and gets only the broadcasts whose path matches it.
 */
public abstract class GeoopBroadcastReceiver extends BroadcastReceiver {

	private static final String ACTION_DATA_CHANGED = "com.jalvatra.geoopmobee.DATA_CHANGED";

	private String pathPattern;

	private final BroadcastReceiver relay = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Uri data = intent.getData();
			if (data != null && data.getPath() != null && data.getPath().matches(pathPattern)) {
				GeoopBroadcastReceiver.this.onReceive(context, intent);
			}
		}
	};

	public static void register(FragmentActivity activity, String pathPattern, GeoopBroadcastReceiver receiver) {
		receiver.pathPattern = pathPattern;
		// The broadcasts carry content URIs, and a filter without a scheme matches no intent with data.
		IntentFilter filter = new IntentFilter(ACTION_DATA_CHANGED);
		filter.addDataScheme(ContentResolver.SCHEME_CONTENT);
		LocalBroadcastManager.getInstance(activity).registerReceiver(receiver.relay, filter);
	}

	public static void sendBroadcast(Activity activity, Uri uri) {
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(ACTION_DATA_CHANGED, uri));
	}

	public void unregister(FragmentActivity activity) {
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(relay);
	}
}
