/* Stand-in for Google Play services' availability check (Play services is not here; its location API is the
 * stand-in in com.google.android.gms.location, over the platform's LocationManager): available wherever the
 * device has a location service. */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return context.getSystemService(Context.LOCATION_SERVICE) != null ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }
}
