/*
 * Loads and saves a job's data for the details screen by chaining fetch-then-store steps. Each
 * network call goes through a repository, and each store goes through GeoopApplication.dbFactory.
 * A store's listener starts the next step from onSuccess. Any failure logs an event, shows a
 * message for the given page and calls failedRefresh, which ends the chain.
 */
package com.jalvatra.geoopmobee.jobs.details

import com.jalvatra.geoopmobee.api.v2.models.Job
import com.jalvatra.geoopmobee.api.v2.provider.DefaultFactory
import com.jalvatra.geoopmobee.application.GeoopApplication
import com.jalvatra.geoopmobee.jobs.JobListRepositoryContract
import com.jalvatra.geoopmobee.jobs.JobListRepositoryContractImpl
import com.jalvatra.geoopmobee.utils.logger.EventLogger
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

class JobDetailsPresenter(jobDetailsViewContract: JobDetailsContract.JobDetailsViewContract) :
    JobDetailsContract.JobDetailsPresenterContract {

    /**
     * Shared by every request, so clear cancels all work still in flight, including later steps of
     * a refresh chain.
     */
    private val mCompositeDisposable = CompositeDisposable()
    private val repository: JobDetailsRepositoryContract = JobDetailsRepositoryContractImpl()
    private val jobListRepository: JobListRepositoryContract = JobListRepositoryContractImpl()
    internal val view: JobDetailsContract.JobDetailsViewContract = jobDetailsViewContract
    /**
     * Callers append a noun, so "$API_ERROR_MESSAGE visits." reads "...error in syncing your
     * visits.".
     */
    private val API_ERROR_MESSAGE = "Please contact customer support. There has been an error in syncing your"
    internal val LOCAL_DATABASE_ERROR_MESSAGE = "Please contact customer support. There has been an error in saving your"

    override fun start() {

    }

    override fun clear() {
        mCompositeDisposable.clear()
        // After dispose, RxJava disposes anything added later at once, so a cleared presenter
        // cannot start new requests.
        mCompositeDisposable.dispose()
    }

    // Refresh chain: visits are saved first, then statuses, then the job itself is fetched.
    override fun refreshList(page: String, jobId: Long) {

        val subscribe = repository.getVisitsOfJobById(jobId)
                .subscribe({ visits ->
                    GeoopApplication.dbFactory.handleVisitListWithListener(visits.items, null,
                            object : DefaultFactory.DatabaseStatusListener {
                                override fun onError(e: Exception?) {
                                    // If e is null, Kotlin string concatenation appends the text
                                    // "null" after the space.
                                    recordNewRelicError("ERROR saving /visits by id", (LOCAL_DATABASE_ERROR_MESSAGE + " " + e?.message))

                                    view.showMessage(page, ("$LOCAL_DATABASE_ERROR_MESSAGE visits."))
                                    view.failedRefresh()
                                }

                                override fun onSuccess() {
                                    // Only a successful save moves the chain on, so statuses are
                                    // never fetched after visits failed to store.
                                    getStatuses(page, jobId)
                                }
                            })
                }, {
                    recordNewRelicError("ERROR GET /visits by id", (API_ERROR_MESSAGE + " " + it.message))

                    view.showMessage(page, ("$API_ERROR_MESSAGE visits."))
                    view.failedRefresh()
                })

        subscribe.addTo(mCompositeDisposable)
    }

    override fun updateJob(job: Job) {
        val disposable = repository.updateJobForm(job)
                .subscribe({
                    // Passes on the job that was sent, not the job in the server response.
                    view.successUploadJob(job)
                }, {
                    it.printStackTrace()

                    recordNewRelicError("ERROR PATCH /jobs", (API_ERROR_MESSAGE + " " + it.message))

                    view.failedUploadJob()
                    // The page is empty here and the message may be null, which the view contract
                    // accepts.
                    view.showMessage("", it.message)
                })

        disposable.addTo(mCompositeDisposable)
    }

    internal fun getJobById(page: String, jobId: Long) {

        val subscribe = repository.getJobDetails(jobId)
                .subscribe({
                    // Calls successRefresh once per returned job; an empty list calls neither
                    // successRefresh nor failedRefresh, so the view gets no end signal.
                    for (job: Job in it.items) {
                        view.successRefresh(job)
                    }
                }, {
                    recordNewRelicError("ERROR GET /jobs by id", (API_ERROR_MESSAGE + " " + it.message))

                    view.showMessage(page, "$API_ERROR_MESSAGE job.")
                    view.failedRefresh()
                })

        subscribe.addTo(mCompositeDisposable)
    }

    internal fun getStatuses(page: String, jobId: Long) {
        val subscribe = jobListRepository.getStatuses()
                .subscribe({ statuses ->
                    GeoopApplication.dbFactory.handleStatusListWithListener(statuses.items, null,
                            object : DefaultFactory.DatabaseStatusListener {
                                override fun onError(e: Exception?) {
                                    recordNewRelicError("ERROR saving /statuses", (LOCAL_DATABASE_ERROR_MESSAGE + " " + e?.message))

                                    view.showMessage(page, ("$LOCAL_DATABASE_ERROR_MESSAGE statuses."))
                                    view.failedRefresh()
                                }

                                override fun onSuccess() {
                                    // Final step: the job is fetched only after both visits and
                                    // statuses are stored locally.
                                    getJobById(page, jobId)
                                }

                            })
                }, {
                    recordNewRelicError("ERROR GET /statuses", (API_ERROR_MESSAGE + " " + it.message))

                    view.showMessage(page, ("$API_ERROR_MESSAGE statuses."))
                    view.failedRefresh()
                })
        subscribe.addTo(mCompositeDisposable)
    }

    /**
     * The message may be null. It is logged under the "exception" key with event type "ERROR".
     */
    internal fun recordNewRelicError(errorTitle: String, message: String?) {
        // Example: an API error with message "timeout" stores exception = API_ERROR_MESSAGE + "
        // timeout".
        var errorAttributes = HashMap<String, String?>()
        errorAttributes.put("exception", message)
        EventLogger.record("ERROR", errorTitle, errorAttributes)
    }
}
