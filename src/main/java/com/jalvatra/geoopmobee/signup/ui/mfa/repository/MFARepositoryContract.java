/*
 * Contract for multi-factor authentication calls. Each method returns an Observable of the
 * server's response for checking a one-time code, confirming a code, enabling MFA, saving,
 * switching or deleting a method, and validating an email address or mobile number.
 */
package com.jalvatra.geoopmobee.signup.ui.mfa.repository;

import com.jalvatra.retrofit2.mfa.request.MFASaveEmailRequest;
import com.jalvatra.retrofit2.mfa.request.MFASaveMobileRequest;
import com.jalvatra.retrofit2.mfa.request.MFASwitchMethodRequest;
import com.jalvatra.retrofit2.mfa.response.CheckMFAResponse;
import com.jalvatra.retrofit2.mfa.response.MFAResponse;

import io.reactivex.Observable;

public interface MFARepositoryContract {

    Observable<CheckMFAResponse> checkMFA(String otp);
    Observable<MFAResponse> confirmOTP(String code);
    Observable<MFAResponse> deleteMFAMethod(MFASwitchMethodRequest request);
    Observable<MFAResponse> enableMFA(boolean mfa);
    Observable<MFAResponse> saveEmailMFA(MFASaveEmailRequest request);
    Observable<MFAResponse> saveMobileMFA(MFASaveMobileRequest request);
    Observable<MFAResponse> switchMFAMethod(MFASwitchMethodRequest request);
    Observable<MFAResponse> validateEmail(String email);
    Observable<MFAResponse>  validateMobile(String countryCode, String mobile);
}
