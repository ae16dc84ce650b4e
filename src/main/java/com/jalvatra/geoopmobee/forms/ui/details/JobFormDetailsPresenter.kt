/*
 * Turns a job form into a flat list of display rows and drives the details view through RxJava
 * pipelines. Each pipeline shows loading on subscribe, reports success or failure, hides loading
 * in doFinally and registers its subscription in one shared CompositeDisposable. Repository calls
 * run on the io scheduler and report on the Android main thread. Mapping a form in hand runs
 * synchronously on the caller's thread. Calling clear ends all of this, so it belongs at the end
 * of the presenter's life.
 */
package com.jalvatra.geoopmobee.forms.ui.details

import com.jalvatra.geoopmobee.forms.common.CheckBoxData
import com.jalvatra.geoopmobee.forms.common.Data
import com.jalvatra.geoopmobee.forms.common.JobFormsRepositoryContract
import com.jalvatra.geoopmobee.forms.common.JobFormsRepositoryContractImpl
import com.jalvatra.retrofit2.forms.response.JobForm
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

class JobFormDetailsPresenter(
    jobFormDetailsViewContract: JobFormDetailsContract.JobFormDetailsViewContract
) : JobFormDetailsContract.JobFormDetailsPresenterContract {

    /**
     * The presenter builds its own repository, so there is no constructor route to substitute a
     * different one.
     */
    private val repository: JobFormsRepositoryContract =
        JobFormsRepositoryContractImpl()
    private val view: JobFormDetailsContract.JobFormDetailsViewContract =
        jobFormDetailsViewContract

    /**
     * Holds every subscription this presenter starts, so that clear can cancel them together.
     */
    private val mCompositeDisposable = CompositeDisposable()

    override fun start() {
    }

    /**
     * After dispose the composite cannot be reused: any later addTo disposes the new subscription
     * at once, so no method should be called after clear.
     */
    override fun clear() {
        mCompositeDisposable.clear()
        mCompositeDisposable.dispose()
    }

    /**
     * Single.just has no scheduler, so showLoading, mapping, the success or failure callback and
     * then hideLoading all run before this method returns. Any exception thrown by mapElements
     * goes to the failure callback.
     */
    override fun mapFormTemplates(jobForm: JobForm) {
        val single = Single.just(jobForm)
        single.map { form ->
            mapElements(form)
        }.doOnSubscribe {
            view.showLoading(false)
        }.doFinally {
            view.hideLoading(false)
        }.subscribe({
            view.successGetJobFormDetails(it)
        }, {
            view.failedGetJobFormDetails()
            view.showMessage(it.message)
        })
            .let { it.addTo(mCompositeDisposable) }
    }

    /**
     * Rows come out in the order header images, body elements, footer images; type names are
     * matched exactly, including case, and other types add no row. For image elements only the
     * first entry of values is read, and if values is empty, first() throws, which fails the whole
     * mapping.
     */
    private fun mapElements(jobForm: JobForm): List<Data> {
        val list = ArrayList<Data>()
        jobForm.template?.header?.elements?.forEach {
            if (it.type.equals("image")) {
                list.add(
                    Data(
                        5,
                        it.values?.first()?.context,
                        null,
                        it.values?.first()?.value,
                        it.textAlign, null, null
                    )
                )
            }
        }
        // Each body element is tested against all three types in turn, but at most one can match a
        // given type string.
        jobForm.template?.elements?.forEach {
            if (it.type.equals("Editor")) {
                list.add(Data(6, it.text, null, null, it.textAlign, null, null))
            }
            if (it.type.equals("Checkbox")) {
                list.add(
                    Data(
                        2,
                        null,
                        CheckBoxData(
                            it.text,
                            false
                        ),
                        null,
                        it.textAlign, null, null
                    )
                )
            }
            if (it.type.equals("signature")) {
                list.add(Data(4, it.text, null, null, it.textAlign, null, null))
            }
        }
        jobForm.template?.footer?.elements?.forEach {
            if (it.type.equals("image")) {
                list.add(
                    Data(
                        5,
                        it.values?.first()?.context,
                        null,
                        it.values?.first()?.value,
                        it.textAlign, null, null
                    )
                )
            }
        }
        return list
    }

    /**
     * Failure clears loading through doFinally and then reports both the failure and the error
     * message.
     */
    override fun getJobFormDetails() {
        repository.getJobFormDetails()
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                view.showLoading(false)
            }
            .doFinally {
                view.hideLoading(false)
            }.subscribe({
            }, {
                view.failedGetJobFormDetails()
                view.showMessage(it.message)
            }).let { it.addTo(mCompositeDisposable) }
    }

    /**
     * Uses the action flavour of the loading indicator; on success the view is told the form was
     * deleted, otherwise it gets the failure callback and the error message.
     */
    override fun deleteJobForm(templateId: String) {
        repository.deleteJobForm(templateId)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                view.showLoading(true)
            }
            .doFinally {
                view.hideLoading(true)
            }.subscribe({
                view.successDeleteJobForm()
            }, {
                view.failedDeleteJobForm()
                view.showMessage(it.message)
            }).let { it.addTo(mCompositeDisposable) }
    }
}
