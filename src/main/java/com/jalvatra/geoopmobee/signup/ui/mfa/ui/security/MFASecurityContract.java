/*
 * Defines the two-way link between the security screen and its presenter. The presenter side takes
 * user actions and starts requests. The view side receives loading, message and result callbacks,
 * which MFASecurityPresenter delivers on the main thread.
 */
package com.jalvatra.geoopmobee.signup.ui.mfa.ui.security;

import com.jalvatra.retrofit2.mfa.response.CheckMFAResponse;
import com.jalvatra.retrofit2.mfa.response.MFAResponse;

public interface MFASecurityContract {
    interface MFASecurityViewContract {
        void showLoading();
        void hideLoading();
        void showMessage(String message);
        void successEnableMFA(MFAResponse response, boolean isEnable);
        void failedEnableMFA();
        void successDeleteMethodMFA(String method);
        void successSwitchMethodMFA(String method);
        void successCheckMFA(CheckMFAResponse response);
    }

    interface MFASecurityContractPresenterContract {
        void enableMFA(boolean isEnable);
        void checkMFA(String key);
        void switchMFAMethod(String destination);
        void deleteMFAMethod(String destination);
        void clear();
        void start();
    }
}
