/*
 * Turns the security screen's actions into repository calls through RxJava and reports the results
 * to the view. Every request runs on the io scheduler and delivers on the Android main thread.
 * Loading shows on subscribe and hides when the stream ends, by either success or error. All
 * subscriptions share one CompositeDisposable, so clear can drop them together.
 */
package com.jalvatra.geoopmobee.signup.ui.mfa.ui.security;

import com.jalvatra.geoopmobee.signup.ui.mfa.repository.MFARepositoryContract;
import com.jalvatra.geoopmobee.signup.ui.mfa.repository.MFARepositoryContractImpl;
import com.jalvatra.retrofit2.mfa.request.MFASwitchMethodRequest;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class MFASecurityPresenter implements MFASecurityContract.MFASecurityContractPresenterContract {

    private MFASecurityContract.MFASecurityViewContract view;
    private MFARepositoryContract repository;

    /**
     * After clear has disposed it, any later add disposes the new subscription at once, so this
     * presenter cannot start requests after clear.
     */
    private CompositeDisposable mCompositeDisposable;

    /**
     * Builds its own repository instead of receiving one, and keeps the view for the presenter's
     * lifetime.
     */
    public MFASecurityPresenter(MFASecurityContract.MFASecurityViewContract view) {
        this.repository = new MFARepositoryContractImpl();
        this.view = view;
        mCompositeDisposable = new CompositeDisposable();
    }

    @Override
    public void start() {

    }

    @Override
    public void enableMFA(boolean isEnable) {
        // The view callback runs before the server message is shown, and isEnable is passed
        // through so the view knows which request the reply answers. Any error shows the
        // throwable's message.
        mCompositeDisposable.add(repository.enableMFA(isEnable)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(disposable -> view.showLoading())
                        .doOnTerminate(() -> view.hideLoading())
                        .subscribe(resp->{
                            view.successEnableMFA(resp,isEnable);
                            if(resp.getData().getMessage() != null)
                                view.showMessage(resp.getData().getMessage());
                        },(e)->{
                            view.showMessage(e.getMessage());
                        })
        );
    }

    @Override
    public void clear() {
        // clear cancels pending requests, and dispose also rejects any added later.
        mCompositeDisposable.clear();
        mCompositeDisposable.dispose();
    }

    @Override
    public void checkMFA(String key) {
        // Unlike the other requests, this one shows no server message on success; successCheckMFA
        // receives the whole reply.
        mCompositeDisposable.add(repository.checkMFA(key)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> view.showLoading())
                .doOnTerminate(() -> view.hideLoading())
                .subscribe(resp->{
                    view.successCheckMFA(resp);
                },e->{
                    view.showMessage(e.getMessage());
                })
        );
    }

    @Override
    public void switchMFAMethod(String destination) {
        // Switch and delete both send an MFASwitchMethodRequest that holds only the destination,
        // and report that same destination back instead of a value from the reply.
        MFASwitchMethodRequest request = new MFASwitchMethodRequest();
        request.setDestination(destination);

        mCompositeDisposable.add(repository.switchMFAMethod(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> view.showLoading())
                .doOnTerminate(() -> view.hideLoading())
                .subscribe(resp->{
                    view.successSwitchMethodMFA(destination);
                    if(resp.getData().getMessage() != null)
                        view.showMessage(resp.getData().getMessage());
                },e->{
                    view.showMessage(e.getMessage());
                })
        );
    }

    @Override
    public void deleteMFAMethod(String destination) {
        MFASwitchMethodRequest request = new MFASwitchMethodRequest();
        request.setDestination(destination);

        mCompositeDisposable.add(repository.deleteMFAMethod(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> view.showLoading())
                .doOnTerminate(() -> view.hideLoading())
                .subscribe(resp->{
                    view.successDeleteMethodMFA(destination);
                    if(resp.getData().getMessage() != null)
                        view.showMessage(resp.getData().getMessage());
                },e->{
                    view.showMessage(e.getMessage());
                })
        );
    }
}
