/*
 * Runs the one-time-code requests and the resend countdown for the view it is built with.
 * setOTPType stores the code channel, screen and mode, then calls the view back so it can lay
 * itself out. confirmOTP checks the code and, only if that succeeds, saves the method or deletes
 * the other one; the resend methods ask the server for a new code and restart the countdown on
 * success. Every request goes into one CompositeDisposable, which clear disposes together with the
 * timer.
 */
package com.jalvatra.geoopmobee.signup.ui.mfa.ui.otp;

import android.os.CountDownTimer;

import com.jalvatra.geoopmobee.signup.ui.mfa.repository.MFARepositoryContract;
import com.jalvatra.geoopmobee.signup.ui.mfa.repository.MFARepositoryContractImpl;
import com.jalvatra.retrofit2.mfa.request.MFASaveEmailRequest;
import com.jalvatra.retrofit2.mfa.request.MFASaveMobileRequest;
import com.jalvatra.retrofit2.mfa.request.MFASwitchMethodRequest;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class MFAOTPPresenter implements MFAOTPContract.MFAOTPContractPresenterContract {


    /**
     * Receives every result and countdown tick; request results reach it on the Android main
     * thread.
     */
    private MFAOTPContract.MFAOTPViewContract view;
    /**
     * Holds every running request so clear can stop them; once disposed, any request added later
     * is disposed at once.
     */
    private CompositeDisposable mCompositeDisposable;
    private MFARepositoryContract repository;
    /**
     * Set by setOTPType; currentType is compared with FragmentMFAOTP.OTP_EMAIL, and any other
     * value is treated as the mobile channel.
     */
    public String currentType = "";
    public String screen = "";
    public Boolean isConfig = false, isFromDelete = false;
    /**
     * Holds only the most recent timer, for pause and clear to cancel.
     */
    private CountDownTimer countDownTimer;

    public MFAOTPPresenter(MFAOTPContract.MFAOTPViewContract view) {
        this.view = view;
        repository = new MFARepositoryContractImpl();
        mCompositeDisposable = new CompositeDisposable();
    }


    @Override
    public void start() {

    }

    @Override
    public void setOTPType(String tempType, String tempScreen, boolean tempConfig, boolean tempDelete) {
        currentType = tempType;
        isConfig = tempConfig;
        isFromDelete = tempDelete;
        screen = tempScreen;

        // Synchronous callback: the view's layout code runs before setOTPType returns.
        this.view.displayOTPDescription(tempType, tempConfig);
    }

    @Override
    public void startCountDownTimer() {

        // Counts 60 seconds with one tick per second; each tick reports the seconds left with
        // shouldResend false, and finishing reports 0 with true so the view enables resend.
        countDownTimer = new CountDownTimer(60 * 1000, 1000) {

            public void onTick(long millisUntilFinished) {

                // Integer division drops the fraction, e.g. 45 700 ms left gives 45.
                int seconds = Integer.parseInt(String.valueOf(millisUntilFinished / 1000));
                view.countDownTimerResendOTP(seconds, false);
            }

            public void onFinish() {
                view.countDownTimerResendOTP(0, true);
            }
        }.start();

    }

    @Override
    public void confirmOTP(String otp, String email, String mobile, String countryCode, boolean isChecked) {

        // flatMap makes the second request depend on the first: it is built only after confirmOTP
        // emits, and a failed check goes straight to the error handler with nothing saved or
        // deleted.
        mCompositeDisposable.add(
                repository.confirmOTP(otp)
                        .flatMap(mfaResponse -> {
                            // When deleting, the destination sent is the opposite of the channel
                            // that got the code: an SMS code deletes email, an email code deletes
                            // mobile.
                            if (isFromDelete) {
                                MFASwitchMethodRequest request = new MFASwitchMethodRequest();
                                if (!currentType.equals(FragmentMFAOTP.OTP_EMAIL)) {
                                    request.setDestination("email");
                                } else {
                                    request.setDestination("mobile");
                                }
                                return repository.deleteMFAMethod(request);
                            } else {
                                if (currentType.equals(FragmentMFAOTP.OTP_EMAIL)) {
                                    MFASaveEmailRequest emailRequest = new MFASaveEmailRequest();
                                    emailRequest.setEmail(email);
                                    emailRequest.setDestination("email");
                                    // isChecked comes from the view's skip checkbox and is sent as
                                    // the trust-device flag.
                                    emailRequest.setTrustDevice(isChecked);

                                    return repository.saveEmailMFA(emailRequest);
                                } else {
                                    MFASaveMobileRequest savePhoneRequest = new MFASaveMobileRequest();
                                    savePhoneRequest.setCountryCode(countryCode);
                                    savePhoneRequest.setMobile(mobile);
                                    savePhoneRequest.setDestination("mobile");
                                    savePhoneRequest.setTrustDevice(isChecked);
                                    return repository.saveMobileMFA(savePhoneRequest);

                                }
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(disposable -> {
                            view.showLoading();
                        })
                        .doOnTerminate(() -> {
                            view.hideLoading();
                        })
                        .subscribe(mfaMobileResponse -> {
                                    // The view gets the save or delete response, not the
                                    // confirmation response; its message is shown only when it is
                                    // non-null.
                                    view.successOTP(mfaMobileResponse);
                                    if (mfaMobileResponse.getData().getMessage() != null) {
                                        view.showMessage(mfaMobileResponse.getData().getMessage());
                                    }
                                }
                                , throwable -> {
                                    // The error's message reaches the user as a toast through
                                    // showMessage.
                                    view.failedOTP();
                                    view.showMessage(throwable.getMessage());
                                })
        );
    }

    @Override
    public void resendEmailOTP(String email, boolean shouldLaunchOTP) {
        // With shouldLaunchOTP false nothing is sent and no countdown starts; the view passes
        // false on entry unless its launch flag is "1".
        if (shouldLaunchOTP) {

            mCompositeDisposable.add(
                    repository.validateEmail(email)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnSubscribe(disposable -> {
                                view.showLoading();
                            })
                            .doOnTerminate(() -> {
                                view.hideLoading();
                            })
                            .subscribe(mfaMobileResponse -> {
                                        // successResendOTP lets the view clear its launch flag;
                                        // startCountDownTimer then disables the resend label for
                                        // 60 seconds.
                                        view.successResendOTP();

                                        startCountDownTimer();
                                        if (mfaMobileResponse.getData().getMessage() != null) {
                                            view.showMessage(mfaMobileResponse.getData().getMessage());
                                        }
                                    }
                                    , throwable -> {
                                        view.failedResendOTP();
                                        view.showMessage(throwable.getMessage());
                                    })
            );
        }
    }

    @Override
    public void resendMobileOTP(String countryCode, String phone, boolean shouldLaunchOTP) {

        // Same flow as resendEmailOTP, validating the country code and number instead of the
        // email.
        if (shouldLaunchOTP) {

            mCompositeDisposable.add(
                    repository.validateMobile(countryCode, phone)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnSubscribe(disposable -> {
                                view.showLoading();
                            })
                            .doOnTerminate(() -> {
                                view.hideLoading();
                            })
                            .subscribe(verifyResponse -> {
                                        view.successResendOTP();

                                        startCountDownTimer();
                                        if (verifyResponse.getData().getMessage() != null) {
                                            view.showMessage(verifyResponse.getData().getMessage());
                                        }
                                    }
                                    , throwable -> {
                                        view.failedResendOTP();
                                        view.showMessage(throwable.getMessage());
                                    })
            );
        }
    }

    @Override
    public void clear() {
        // clear drops the pending requests and dispose then refuses new ones, so this presenter
        // cannot send again; the timer is cancelled too.
        mCompositeDisposable.clear();
        mCompositeDisposable.dispose();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void pause() {
        // Only the timer stops; requests in the composite keep running.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}
