/*
 * Sends a country code and number to the MFA repository on an IO thread and reports the outcome to
 * the view on the main thread, with a loading dialog shown around the call. Each request's
 * subscription is kept in one CompositeDisposable, so clear cancels any call still in flight.
 */
package com.jalvatra.geoopmobee.signup.ui.mfa.ui.mobile;

import com.jalvatra.geoopmobee.signup.ui.mfa.repository.MFARepositoryContract;
import com.jalvatra.geoopmobee.signup.ui.mfa.repository.MFARepositoryContractImpl;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class MFAMobilePresenter implements MFAMobileContract.MFAMobileContractPresenterContract {
    private CompositeDisposable mCompositeDisposable;

    private MFARepositoryContract repository = new MFARepositoryContractImpl();

    private MFAMobileContract.MFAMobileViewContract view;

    public MFAMobilePresenter(MFAMobileContract.MFAMobileViewContract viewContract) {
        this.view = viewContract;
        mCompositeDisposable = new CompositeDisposable();
    }

    @Override
    public void start() {

    }

    @Override
    public void clear() {
        mCompositeDisposable.clear();
        // After dispose, RxJava disposes anything added later straight away, so a validateMobile
        // call made after clear gets no callbacks.
        mCompositeDisposable.dispose();
    }

    @Override
    public void validateMobile(String countryCode, String mobileNumber) {
        mCompositeDisposable.add(
                repository.validateMobile(countryCode, mobileNumber)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(disposable -> view.showLoading())
                        .doOnTerminate(() -> view.hideLoading())
                        .subscribe(response -> {
                            // The view is told of success before the server message is shown; the
                            // message appears only when the response data carries one.
                            view.successValidateMobile();
                            if (response.getData().getMessage() != null) {
                                this.view.showMessage(response.getData().getMessage());
                            }
                        }, throwable -> this.view.showMessage(throwable.getMessage()))
        );
    }
}
