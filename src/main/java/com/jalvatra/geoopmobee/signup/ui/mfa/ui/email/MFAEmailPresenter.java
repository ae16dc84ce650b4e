/*
 * Sends the entered email to the repository for validation and reports the result back to the
 * view. The repository call runs on an IO thread and its result is delivered on the main thread.
 * The loading dialog opens when the call starts and closes when it ends. Each subscription is held
 * in a composite that clear() ends.
 */
package com.jalvatra.geoopmobee.signup.ui.mfa.ui.email;

import com.jalvatra.geoopmobee.signup.ui.mfa.repository.MFARepositoryContract;
import com.jalvatra.geoopmobee.signup.ui.mfa.repository.MFARepositoryContractImpl;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class MFAEmailPresenter implements MFAEmailContract.MFAEmailContractPresenterContract {

    private MFAEmailContract.MFAEmailViewContract view;
    public Boolean isFromSetup = false;
    private MFARepositoryContract repository;
    private CompositeDisposable mCompositeDisposable;

    public MFAEmailPresenter(MFAEmailContract.MFAEmailViewContract view) {
        this.repository = new MFARepositoryContractImpl();
        this.view = view;
        mCompositeDisposable = new CompositeDisposable();
    }

    @Override
    public void clear() {
        mCompositeDisposable.clear();
        // Once disposed, the composite disposes anything added later at once, so validateEmail
        // does nothing useful after clear.
        mCompositeDisposable.dispose();
    }

    @Override
    public void start() {
    }

    @Override
    public void validateEmail(String email) {
        // doOnTerminate runs on both success and error, so the dialog closes either way.
        mCompositeDisposable.add(repository.validateEmail(email)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> view.showLoading())
                .doOnTerminate(() -> view.hideLoading())
                .subscribe(response -> {
                            view.successValidateEmail();
                            // A toast appears only when the response carries a message.
                            if (null != response.getData().getMessage()) {
                                view.showMessage(response.getData().getMessage());
                            }
                        }, error -> {
                            view.failedValidateEmail();
                            view.showMessage(error.getMessage());
                        })
        );
    }
}
