package com.jalvatra.geoopmobee.forms.ui.select

import com.jalvatra.geoopmobee.forms.common.JobFormsRepositoryContract
import com.jalvatra.geoopmobee.forms.common.JobFormsRepositoryContractImpl
import com.jalvatra.geoopmobee.forms.common.JobFormsTemplate
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

/**
 * Loads the form templates once, filters them by title as the user types, and builds the chosen
 * one as a form of the job.
 */
class SelectJobFormPresenter(selectJobFormViewContract: SelectJobFormContract.SelectJobFormViewContract) :
    SelectJobFormContract.SelectJobFormPresenterContract {

    companion object {
        /** The view type whose templates the app can fill in. */
        const val VIEW_TYPE = "mobile"
    }

    private val repository: JobFormsRepositoryContract = JobFormsRepositoryContractImpl()
    private val view: SelectJobFormContract.SelectJobFormViewContract = selectJobFormViewContract
    private val mCompositeDisposable: CompositeDisposable = CompositeDisposable()
    private var templates: List<JobFormsTemplate> = emptyList()

    override fun getJobFormsSelection() {
        repository.getJobFormsSelection(VIEW_TYPE)
            .doOnSubscribe { view.showLoading(false) }
            .doFinally { view.hideLoading(false) }
            .subscribe({ data ->
                templates = data
                view.successGetJobFormsSelection(data)
            }, { error ->
                view.failedGetJobFormsSelection()
                view.showMessage(error.message)
            })
            .addTo(mCompositeDisposable)
    }

    /** Shows the templates whose title contains the query, ignoring case; an empty query shows all. */
    override fun searchItems(query: String) {
        view.successGetJobFormsSelection(templates.filter { it.title?.contains(query.trim(), true) ?: query.isBlank() })
    }

    override fun buildJobForm(jobId: String, template: JobFormsTemplate) {
        repository.buildJobForm(jobId, template.id ?: "")
            .doOnSubscribe { view.showLoading(true) }
            .doFinally { view.hideLoading(true) }
            .subscribe({
                view.successBuildJobForm(template)
            }, { error ->
                view.failedBuildJobForm()
                view.showMessage(error.message)
            })
            .addTo(mCompositeDisposable)
    }

    override fun clear() {
        mCompositeDisposable.clear()
        mCompositeDisposable.dispose()
    }
}
