package com.jalvatra.geoopmobee.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.signup.ui.phone.LandActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsOnTheLandingScreenWithoutAnAccount() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof GeoopApplication);
        try (ActivityController<LandActivity> c = Robolectric.buildActivity(LandActivity.class).setup()) {
            ShadowLooper.idleMainLooper();
            TextView login = c.get().findViewById(R.id.login);
            TextView newAccount = c.get().findViewById(R.id.new_account);
            assertEquals(View.VISIBLE, login.getVisibility());
            assertEquals("Login", login.getText().toString());
            assertEquals(View.VISIBLE, newAccount.getVisibility());
            assertEquals("New account", newAccount.getText().toString());
        }
    }
}
