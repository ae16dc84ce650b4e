/*
 * Creates an account through the landing screen's three sign-up steps against the stub server,
 * then walks the intro pages until the main screen is started. Step one first uses an e-mail
 * address the server already holds and expects an error on that field. Step two fills in the
 * company and picks the industry, the mobile and, when its hint is shown, the country; step three
 * accepts the terms and sets the password. Just before the final submit, a user with the same
 * address is put into the store, so that submit must be refused with a toast; once that user is
 * removed, the submit succeeds. The stored user's company and the started MainActivity intent are
 * then checked.
 */
package com.jalvatra.geoopmobee.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.jalvatra.geoopmobee.AppDriver;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.main.ui.MainActivity;
import com.jalvatra.geoopmobee.signup.ui.phone.Intro;
import com.jalvatra.geoopmobee.signup.ui.phone.LandActivity;
import com.jalvatra.stubserver.StubServer;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Sign-up from the landing screen: the three account steps, the trial, the intro, then the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    private static void type(LandActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Returns the view only when it is found and shown, and null otherwise, so a step is detected
     * by comparing with null.
     */
    private static View shown(LandActivity a, int id) {
        View v = a.findViewById(id);
        return v != null && v.isShown() ? v : null;
    }

    /**
     * A spinner counts as chosen once any position is selected, whichever item that is.
     */
    private static boolean chosen(LandActivity a, int spinner) {
        return ((Spinner) a.findViewById(spinner)).getSelectedItemPosition() != AdapterView.INVALID_POSITION;
    }

    @Test
    public void newAccountIsCreatedLoggedInAndReachesTheMainScreen() {
        StubServer server = AppDriver.useStubServer();
        try (ActivityController<LandActivity> c = Robolectric.buildActivity(LandActivity.class).setup()) {
            LandActivity a = c.get();
            a.findViewById(R.id.new_account).performClick();
            AppDriver.await("the first step", 5000, () -> shown(a, R.id.first_name) != null);
            type(a, R.id.first_name, "Kiri");
            type(a, R.id.last_name, "Hale");
            type(a, R.id.mobile, "0219876543");
            type(a, R.id.email, "ann@harbour.example");
            a.findViewById(R.id.next).performClick();
            // The address belongs to the seeded user ann, so the awaited state is an error set on
            // the e-mail field.
            AppDriver.await("the taken e-mail refused", 10000,
                    () -> ((TextView) a.findViewById(R.id.email)).getError() != null);
            type(a, R.id.email, "kiri@hale.example");
            // Next is clicked again on each check while the company field is absent, because one
            // click may come before the new address has been accepted.
            AppDriver.await("the second step", 15000, () -> {
                if (shown(a, R.id.company) != null) return true;
                a.findViewById(R.id.next).performClick();
                return false;
            });
            type(a, R.id.company, "Hale Electrical");
            AppDriver.await("the industries", 10000, () -> a.findViewById(R.id.industryHint).isEnabled());
            // Tapping each hint gives its spinner a selection, and the next wait checks all three;
            // the country hint is tapped only when it is shown.
            a.findViewById(R.id.industryHint).performClick();
            a.findViewById(R.id.mobileHint).performClick();
            if (shown(a, R.id.countryHint) != null) a.findViewById(R.id.countryHint).performClick();
            AppDriver.await("the choices", 5000, () -> chosen(a, R.id.industry) && chosen(a, R.id.mobile) && chosen(a, R.id.country));
            a.findViewById(R.id.next).performClick();
            AppDriver.await("the third step", 5000, () -> shown(a, R.id.confrim_password) != null);
            a.findViewById(R.id.terms_and_conditions).performClick();
            // The terms screen replaces step three until accept is clicked, after which step three
            // is awaited again.
            AppDriver.await("the terms", 5000, () -> shown(a, R.id.accept) != null);
            a.findViewById(R.id.accept).performClick();
            AppDriver.await("the third step again", 5000, () -> shown(a, R.id.confrim_password) != null);
            type(a, R.id.password, "kiri-secret-1");
            type(a, R.id.confrim_password, "kiri-secret-1");
            // the address taken meanwhile: the refusal is said and no login follows
            Map<String, Object> other = server.store.add("users", new java.util.HashMap<>(Map.of(
                    "login", "kiri@hale.example", "email", "kiri@hale.example", "password", "other-secret")));
            a.findViewById(R.id.next).performClick();
            AppDriver.await("the refusal", 10000, () -> "That e-mail address is already in use.".equals(ShadowToast.getTextOfLatestToast()));
            // After awaitIdle, the latest toast must still be the refusal, so no later message
            // replaced it.
            AppDriver.awaitIdle("the sign-up");
            assertEquals("That e-mail address is already in use.", ShadowToast.getTextOfLatestToast());
            // With the clashing user removed, the same filled form is submitted again.
            server.store.remove("users", other.get("id"));
            a.findViewById(R.id.next).performClick();
            // The intro is recognised by a shown next button with neither the step-three nor the
            // step-two field on screen.
            AppDriver.await("the intro", 30000, () -> shown(a, R.id.next) != null && shown(a, R.id.confrim_password) == null
                    && shown(a, R.id.company) == null);
            Map<String, Object> kiri = server.store.userByLogin("kiri@hale.example");
            assertNotNull(kiri);
            assertEquals("Hale Electrical", kiri.get("companyName"));
            final Intent[] started = new Intent[1];
            // Holds each intro fragment already clicked, so a page gets only one click however
            // many times it is checked.
            Set<Fragment> passed = new HashSet<>();
            AppDriver.await("the main screen", 60000, () -> {
                // each intro page is passed once: a second click on the last one would restart the first sync
                Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                // add returns false for a page already in the set, which skips the click.
                if (f instanceof Intro && f.isResumed() && passed.add(f)) f.getView().findViewById(R.id.next).performClick();
                // getNextStartedActivity removes the intent it returns, so only an intent for
                // MainActivity ends the loop.
                started[0] = shadowOf(a).getNextStartedActivity();
                return started[0] != null && MainActivity.class.getName().equals(AppDriver.target(started[0]));
            });
            assertEquals(MainActivity.class.getName(), AppDriver.target(started[0]));
        }
    }
}
