/*
 * Pairs the view and presenter interfaces for the mobile-number step: the view shows loading,
 * messages and results, and the presenter validates a number and releases its work on clear.
 */
package com.jalvatra.geoopmobee.signup.ui.mfa.ui.mobile;

public interface MFAMobileContract {

    interface MFAMobileViewContract {
        void showLoading();

        void hideLoading();

        void showMessage(String message);

        void successValidateMobile();

        void failedValidateMobile();
    }

    interface MFAMobileContractPresenterContract {

        void start();

        void clear();

        void validateMobile(String countryCode, String mobileNumber);
    }
}
