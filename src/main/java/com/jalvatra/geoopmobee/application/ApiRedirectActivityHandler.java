/*
 * Routes an incoming intent whose data URI encodes a legacy API action to the matching screen,
 * then closes itself. onCreate reads the "type" and "action" query parameters. An invoice "create"
 * with a positive job id opens that job's content URI. A password "reset" forwards the e-mail and
 * confirmation code to a reset-password action within this app. Every path reaches finish(), so
 * this activity never stays on screen.
 */
package com.jalvatra.geoopmobee.application;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.jalvatra.geoopmobee.analytics.BaseActivity;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultContract;
import com.jalvatra.geoopmobee.utils.UIUtil;

import roboguice.util.Ln;

public class ApiRedirectActivityHandler extends BaseActivity {

	private void handleCreateInvoice(long jobid) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(DefaultContract.Job.buildUriForId(jobid));
		intent.addCategory(UIUtil.getIntentCategory(this));
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}

	private void handleResetPassword(String email, String confirmationCode) {
		Intent intent = new Intent("com.jalvatra.geoopmobee.intent.ACTION_RESET_PASSWORD");
		// Limiting resolution to this app's own package keeps the e-mail and reset code from
		// reaching any other app.
		intent.setPackage(getApplicationContext().getPackageName());
		intent.putExtra("email", email);
		intent.putExtra("reset_password_code", confirmationCode);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		Intent intent = getIntent();
		Uri uri = intent.getData();
		if (uri != null) {
			// The query may carry an e-mail and a reset code, so it is left out of the log
			Ln.e("Legacy API Redirect: " + uri.buildUpon().clearQuery().build());
			String type = uri.getQueryParameter("type");
			String action = uri.getQueryParameter("action");

			if ("invoice".equals(type)) {
				String jobid_s = uri.getQueryParameter("jobid");
				// Stays 0 when "jobid" is absent or not a number, and the positive check below
				// then drops the request; for example "jobid=abc" or "jobid=-5" both open nothing.
				long jobid = 0;
				if (jobid_s != null) {
					try {
						jobid = Long.parseLong(jobid_s);
					} catch (NumberFormatException e) {
						jobid = 0;
					}
				}
				if ((jobid > 0) && "create".equals(action)) {
					handleCreateInvoice(jobid);
				}
			} else if ("password".equals(type) && "reset".equals(action)) {
				// getQueryParameter returns null for a missing parameter, and such nulls are
				// forwarded as extras unchanged.
				handleResetPassword(uri.getQueryParameter("email"),
						uri.getQueryParameter("confirmnew"));

			}
		}
		finish();
	}
}
