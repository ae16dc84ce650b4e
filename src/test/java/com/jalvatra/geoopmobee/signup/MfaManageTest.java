package com.jalvatra.geoopmobee.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import com.jalvatra.geoopmobee.AppDriver;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.signup.ui.phone.LandActivity;
import com.jalvatra.stubserver.StubServer;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Two-factor methods managed from the security screen: make the mobile the default, remove the e-mail. */
@RunWith(RobolectricTestRunner.class)
public class MfaManageTest {

    private static boolean shown(LandActivity a, int id) {
        View v = a.findViewById(id);
        return v != null && v.isShown();
    }

    /** Opens a method's menu and picks an item of it, as the pop-up hands it to the screen. */
    private static void choose(LandActivity a, int more, int item) {
        a.findViewById(more).performClick();
        MenuBuilder menu = new MenuBuilder(a);
        a.getMenuInflater().inflate(R.menu.menu_mfa_method, menu);
        Fragment screen = a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ((PopupMenu.OnMenuItemClickListener) screen).onMenuItemClick(menu.findItem(item));
    }

    private static void enterCode(LandActivity a, Map<String, Object> mfa) {
        AppDriver.await("the code", 15000, () -> shown(a, R.id.et_otp_code) && mfa.get("sentCode") != null);
        ((EditText) a.findViewById(R.id.et_otp_code)).setText((String) mfa.get("sentCode"));
        ((CheckBox) a.findViewById(R.id.cb_skip)).setChecked(true);
        a.findViewById(R.id.btn_confirm_code).performClick();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void makeMobileDefaultThenRemoveEmail() {
        StubServer server = AppDriver.useStubServer();
        Map<String, Object> mfa = (Map<String, Object>) server.store.userByLogin("bob@harbour.example").get("mfa");
        try (ActivityController<LandActivity> c = Robolectric.buildActivity(LandActivity.class).setup()) {
            LandActivity a = c.get();
            a.findViewById(R.id.login).performClick();
            AppDriver.await("the login form", 5000, () -> a.findViewById(R.id.do_login) != null);
            ((EditText) a.findViewById(R.id.username)).setText("bob@harbour.example");
            ((EditText) a.findViewById(R.id.password)).setText("bob-secret-1");
            a.findViewById(R.id.do_login).performClick();
            enterCode(a, mfa);
            AppDriver.await("the login", 15000, () -> shadowOf(a).getNextStartedActivity() != null);
        }
        android.content.Intent security = new android.content.Intent("com.jalvatra.geoopmobee.intent.MFA");
        try (ActivityController<LandActivity> c = Robolectric.buildActivity(LandActivity.class, security).setup()) {
            LandActivity a = c.get();
            AppDriver.await("both methods", 5000, () -> shown(a, R.id.iv_more_email) && shown(a, R.id.iv_more_mobile));
            choose(a, R.id.iv_more_mobile, R.id.menu_make_default_mobile);
            AppDriver.await("the mobile as default", 10000, () -> "mobile".equals(mfa.get("destination")));
            choose(a, R.id.iv_more_email, R.id.menu_delete_email);
            if (!"email".equals(mfa.get("removed"))) {
                AppDriver.await("the e-mail removed", 20000, () -> {
                    if (shown(a, R.id.et_otp_code) && mfa.get("sentCode") != null) enterCode(a, mfa);
                    return !mfa.containsKey("email");
                });
            }
            assertFalse(mfa.containsKey("email"));
            assertEquals("mobile", mfa.get("destination"));
        }
    }
}
