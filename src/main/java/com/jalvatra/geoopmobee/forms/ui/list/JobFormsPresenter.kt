/*
 * Loads a job's forms from the repository and forwards loading state, data and errors to the view.
 * Each load is an Rx subscription kept in one CompositeDisposable, which clear cancels and closes.
 */
package com.jalvatra.geoopmobee.forms.ui.list

import com.jalvatra.geoopmobee.forms.common.JobFormsRepositoryContract
import com.jalvatra.geoopmobee.forms.common.JobFormsRepositoryContractImpl

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

class JobFormsPresenter(jobFormsViewContract: JobFormsContract.JobFormsViewContract) : JobFormsContract.JobFormsPresenterContract {

    private val repository: JobFormsRepositoryContract = JobFormsRepositoryContractImpl()
    private val view: JobFormsContract.JobFormsViewContract = jobFormsViewContract
    private val mCompositeDisposable: CompositeDisposable = CompositeDisposable()

    override fun clear() {
        mCompositeDisposable.clear()
        // After dispose, any subscription later added to the composite is disposed at once, so the
        // presenter cannot load again after clear.
        mCompositeDisposable.dispose()
    }

    override fun start() {
    }

    override fun getJobForms(jobId: String) {
        // doFinally runs after both success and error, so hideLoading follows the showLoading from
        // subscription either way.
        repository.getJobForms(jobId)
            .doOnSubscribe {
                view.showLoading()
            }
            .doFinally { view.hideLoading() }
            .subscribe(
                { data ->
                    view.successGetJobForms(data)
                }, { error ->
                    view.failedGetJobForms()
                    // The failure callback runs first, then the error's message is shown as a
                    // toast.
                    view.showMessage(error.message)
                }
            )
            .addTo(mCompositeDisposable)
    }

}
