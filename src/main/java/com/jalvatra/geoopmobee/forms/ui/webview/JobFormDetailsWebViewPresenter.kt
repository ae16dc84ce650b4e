/*
 * Runs template download and form deletion through the repository on an IO thread and delivers the
 * results to the view on the main thread. Each request shows loading when subscribed and hides it
 * when it ends, whether it succeeds or fails. Every subscription is kept in one shared composite
 * so it can be cleared.
 */
package com.jalvatra.geoopmobee.forms.ui.webview

import com.jalvatra.geoopmobee.forms.common.JobFormsRepositoryContract
import com.jalvatra.geoopmobee.forms.common.JobFormsRepositoryContractImpl

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

class JobFormDetailsWebViewPresenter(jobFormDetailsWebViewViewContract: JobFormDetailsWebViewContract.JobFormDetailsWebViewViewContract) : JobFormDetailsWebViewContract.JobFormDetailsWebViewPresenterContract {

    private val repository: JobFormsRepositoryContract = JobFormsRepositoryContractImpl()
    private val view: JobFormDetailsWebViewContract.JobFormDetailsWebViewViewContract = jobFormDetailsWebViewViewContract
    private val mCompositeDisposable: CompositeDisposable = CompositeDisposable()


    override fun start() {

    }

    /**
     * Clearing stops running requests, and disposing then closes the composite. Any request added
     * afterwards is disposed as soon as it is added.
     */
    override fun clear() {
        mCompositeDisposable.clear()
        mCompositeDisposable.dispose()
    }

    /**
     * On error, the view first gets the failure callback and then the throwable's message, which
     * may be null.
     */
    override fun deleteJobForm(templateId: String) {
        repository.deleteJobForm(templateId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { view.showLoading(true) }
                .doFinally { view.hideLoading(true) }
                .subscribe(
                        { view.successDeleteJobForm() },
                        {
                            view.failedDeleteJobForm()
                            view.showMessage(it.message)
                        }
                )
                .addTo(mCompositeDisposable)
    }

    /**
     * Uses the same pipeline as deleteJobForm. Both ids are passed through unchanged, including
     * empty strings.
     */
    override fun downloadTemplate(formId: String, jobId: String) {
        repository.downloadTemplate(formId, jobId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { view.showLoading(true) }
                .doFinally { view.hideLoading(true) }
                .subscribe(
                        { view.successDownloadTemplate() },
                        {
                            view.failedDownloadTemplate()
                            view.showMessage(it.message)
                        }
                )
                .addTo(mCompositeDisposable)
    }
}
