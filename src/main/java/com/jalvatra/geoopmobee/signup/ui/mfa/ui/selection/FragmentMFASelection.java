/*
 * Screen where the user picks email or mobile for multi-factor verification. It reads the
 * OTP_CONFIG and screen arguments, hides the logo when opened with screen "security", and fills
 * two description texts from HTML string resources. Each card forwards both arguments unchanged to
 * a new Screen: state 15 for email, 16 for mobile. Next and previous screens are null, so the user
 * leaves only through the cards or the back arrow.
 */
package com.jalvatra.geoopmobee.signup.ui.mfa.ui.selection;

import android.os.Build;
import android.text.Html;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;

import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.signup.ui.phone.AbstractLandingFragment;
import com.jalvatra.geoopmobee.signup.ui.phone.Screen;

import java.util.HashMap;

import roboguice.inject.InjectView;

public class FragmentMFASelection extends AbstractLandingFragment
{
    /**
     * True only when the OTP_CONFIG argument is exactly "1"; a missing argument gives false.
     */
    private boolean isConfig;
    /**
     * These argument keys match the "OTP_CONFIG" and "screen" entries the security listeners put
     * in their Screen data.
     */
    public static final String OTP_CONFIG = "OTP_CONFIG";
    public static final String EXTRA_SCREEN = "screen";

    public static final String SCREEN_LOGIN = "login";
    public static final String SCREEN_SECURITY = "security";

    @InjectView(R.id.iv_back_button)
    private AppCompatImageView ivBackButton;
    @InjectView(R.id.view_logo)
    private View viewLogo;
    @InjectView(R.id.tv_mfa_desc_1)
    private AppCompatTextView tvMFADesc1;
    @InjectView(R.id.tv_mfa_desc_2)
    private AppCompatTextView tvMFADesc2;
    @InjectView(R.id.tv_mfa_hyper_link)
    private AppCompatTextView tvMFAHyperLink;
    @InjectView(R.id.cv_email)
    private CardView cvEmail;
    @InjectView(R.id.cv_mobile)
    private CardView cvMobile;

    private void init()
    {
        // Without arguments nothing changes: isConfig stays false and the logo keeps the
        // visibility set in the layout.
        if(getArguments() != null)
        {
            isConfig = getArguments().getString(OTP_CONFIG, "").equals("1");

            // Only the exact value "security" hides the logo; "login", a missing value or anything
            // else shows it.
            if(getArguments().getString(EXTRA_SCREEN, "").equals(SCREEN_SECURITY))
            {
                viewLogo.setVisibility(View.GONE);
            }
            else
            {
                viewLogo.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void bindViews()
    {
        // bindViews runs from onViewCreated after the superclass call, so the injected views are
        // set before init touches viewLogo.
        init();

        ivBackButton.setOnClickListener(view -> activity.onBackPressed());

        cvEmail.setOnClickListener(view -> {
            // The double-brace map is an anonymous HashMap subclass. OTP_CONFIG defaults to ""
            // when absent, but screen has no default and is forwarded as null when missing.
            Screen screen = new Screen.Builder().setState(15).setStep(0).setData(new HashMap<>() {{
                    put(FragmentMFASelection.OTP_CONFIG, getArguments().getString(OTP_CONFIG, ""));
                    put(FragmentMFASelection.EXTRA_SCREEN, getArguments().getString(EXTRA_SCREEN));
                }
            }).build();

            // State 15 is FragmentMFAEmail in AbstractLandingFragment.fragments.
            activity.changeScreen(screen);
        });

        cvMobile.setOnClickListener(view -> {
            Screen screen = new Screen.Builder().setState(16).setStep(0).setData(new HashMap<>() {{
                    put(FragmentMFASelection.OTP_CONFIG, getArguments().getString(OTP_CONFIG, ""));
                    put(FragmentMFASelection.EXTRA_SCREEN, getArguments().getString(EXTRA_SCREEN));
                }
            }).build();

            // State 16 is FragmentMFAMobile in AbstractLandingFragment.fragments.
            activity.changeScreen(screen);
        });

        // The two-argument Html.fromHtml with FROM_HTML_MODE_LEGACY exists only from API 24 (N);
        // older devices use the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            tvMFADesc1.setText(Html.fromHtml(getString(R.string.desc_mfa_1), Html.FROM_HTML_MODE_LEGACY));
        else
            tvMFADesc1.setText(Html.fromHtml(getString(R.string.desc_mfa_1)));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            // On API 24 and above, screen "security" selects the security wording and any other
            // value selects the default text. Below API 24 the default text is always used.
            if(getArguments().getString(EXTRA_SCREEN, "").equals(SCREEN_SECURITY))
                tvMFADesc2.setText(Html.fromHtml(getString(R.string.desc_mfa_2_security), Html.FROM_HTML_MODE_LEGACY));
            else
                tvMFADesc2.setText(Html.fromHtml(getString(R.string.desc_mfa_2), Html.FROM_HTML_MODE_LEGACY));
        }
        else
        {
            tvMFADesc2.setText(Html.fromHtml(getString(R.string.desc_mfa_2)));
        }
    }

    @Override
    public Screen getPreviousScreen() {
        // Returns null; this screen never registers the next button, so the base onClick never
        // asks for this value.
        return null;
    }

    @Override
    public Screen getNextScreen() {
        return null;
    }

    @Override
    public int getLayout() {
        return R.layout.fragment_mfa_selection;
    }
}
