/*
 * Opens GeoopSupportActivity from the drawer's Support entry and checks that it only forwards: it
 * starts a VIEW intent for the support site and finishes itself. The StubServer is set up so
 * openMain can sign in and reach the drawer.
 */
package com.jalvatra.geoopmobee.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.jalvatra.geoopmobee.AppDriver;
import com.jalvatra.geoopmobee.main.ui.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The drawer's support entry opens the support site the app stores. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    @Test
    public void supportSiteOpened() {
        AppDriver.useStubServer();
        try (ActivityController<MainActivity> m = AppDriver.openMain("ann@harbour.example", "ann-secret-1");
             ActivityController<GeoopSupportActivity> s = Robolectric.buildActivity(GeoopSupportActivity.class, AppDriver.tapDrawer(m.get(), "Support")).setup()) {
            Intent site = shadowOf(s.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, site.getAction());
            assertEquals("https://support.fieldapp.example/", String.valueOf(site.getData()));
            // isFinishing confirms that the activity closed itself right after starting the site.
            assertTrue(s.get().isFinishing());
        }
    }
}
