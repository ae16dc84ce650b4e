/*
 * One shared, stateless click listener: each click on any view it is attached to asks the
 * application instance for an immediate background sync, passing true.
 */
package com.jalvatra.geoopmobee.notes.adapters;

import android.view.View;

import com.jalvatra.geoopmobee.application.GeoopApplication;

public final class _$$Lambda$JobNotesAdapter$dpReR0Slts_7zv2bxfRPymf8G_s implements View.OnClickListener {
    public static final _$$Lambda$JobNotesAdapter$dpReR0Slts_7zv2bxfRPymf8G_s INSTANCE = new _$$Lambda$JobNotesAdapter$dpReR0Slts_7zv2bxfRPymf8G_s();

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        GeoopApplication.instance().requestImmediateBackgroundSync(true);
    }
}
