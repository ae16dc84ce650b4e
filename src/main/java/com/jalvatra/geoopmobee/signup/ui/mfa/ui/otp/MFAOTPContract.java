/*
 * Pairs the one-time-code view with its presenter: the view side exposes text, loading, countdown
 * and result callbacks, and the presenter side the actions the view starts plus clear and pause
 * for its lifecycle.
 */
package com.jalvatra.geoopmobee.signup.ui.mfa.ui.otp;

import com.jalvatra.retrofit2.mfa.response.MFAResponse;

public interface MFAOTPContract {

    interface MFAOTPViewContract {
        void displayOTPDescription(String type, boolean isConfig);

        void showMessage(String message);

        void showLoading();

        void hideLoading();

        /**
         * With shouldResend true the countdown is over and time is not shown.
         */
        void countDownTimerResendOTP(int time, boolean shouldResend);

        void successOTP(MFAResponse mfaResponse);

        void failedOTP();

        void successResendOTP();

        void failedResendOTP();
    }

    interface MFAOTPContractPresenterContract {

        void start();

        void confirmOTP(String otp, String email, String mobile, String countryCode, boolean isChecked);

        void resendEmailOTP(String email, boolean shouldLaunchOTP);

        void resendMobileOTP(String countryCode, String mobile, boolean shouldLaunchOTP);


        void setOTPType(String type, String screen, boolean isConfig, boolean isFromDelete);

        void startCountDownTimer();

        void clear();

        void pause();
    }
}
