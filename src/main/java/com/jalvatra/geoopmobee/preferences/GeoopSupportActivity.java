package com.jalvatra.geoopmobee.preferences;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * The drawer's support entry: opens the support site, whose address the application stores under
 * "geoop_support_url", in the browser.
 */
public class GeoopSupportActivity extends Activity {

	public static final Uri CONTENT_URI = Uri.parse("content://com.jalvatra.geoopmobee.support/support");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri site = Uri.parse(Preferences.getString("geoop_support_url", this, ""));
		startActivity(new Intent(Intent.ACTION_VIEW, site));
		finish();
	}
}
