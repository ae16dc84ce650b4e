/*
 * A single stateless listener instance: clicking a view that uses it requests an immediate
 * background sync from the application instance, passing true.
 */
package com.jalvatra.geoopmobee.notes.adapters;

import android.view.View;

import com.jalvatra.geoopmobee.application.GeoopApplication;

public final class _$$Lambda$JobQuotesAdapter$XBgzGbxiaP_OZJd6IcskQAg7JUU implements View.OnClickListener {
    public static final _$$Lambda$JobQuotesAdapter$XBgzGbxiaP_OZJd6IcskQAg7JUU INSTANCE = new _$$Lambda$JobQuotesAdapter$XBgzGbxiaP_OZJd6IcskQAg7JUU();

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        GeoopApplication.instance().requestImmediateBackgroundSync(true);
    }
}
