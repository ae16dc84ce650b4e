/*
 * Coordinates job and visit changes between a local database reached through
 * GeoopApplication.dbFactory, remote calls made through two repository objects, and a view. Most
 * user edits are saved locally first and then sent to the server. Server responses are written
 * back locally before the view is told of success. Any database or network failure is logged
 * through recordNewRelicError and shown with view.showMessage. Every RxJava subscription goes into
 * one CompositeDisposable, and clear() disposes it, so any subscription added after clear() is
 * disposed as soon as it is added.
 */
package com.jalvatra.geoopmobee.jobs

import com.jalvatra.geoopmobee.api.v2.models.Job
import com.jalvatra.geoopmobee.api.v2.models.Visit
import com.jalvatra.geoopmobee.api.v2.provider.DefaultFactory
import com.jalvatra.geoopmobee.api.v2.response.JobResponse
import com.jalvatra.geoopmobee.api.v2.response.VisitResponse
import com.jalvatra.geoopmobee.api.v2.service.ServiceManager
import com.jalvatra.geoopmobee.application.GeoopApplication
import com.jalvatra.geoopmobee.jobs.details.JobDetailsRepositoryContract
import com.jalvatra.geoopmobee.jobs.details.JobDetailsRepositoryContractImpl
import com.jalvatra.geoopmobee.utils.logger.EventLogger
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import java.util.Date
import java.util.HashMap

class JobDetailsWorkerPresenter(jobDetailsWorkerViewContract: JobDetailsWorkerContract.JobDetailsWorkerViewContract) : JobDetailsWorkerContract.JobDetailsWorkerPresenterContract {



    /**
     * Message prefixes. Callers append a noun to finish the sentence, so
     * "$LOCAL_DATABASE_ERROR_MESSAGE visits." ends with "saving your visits.".
     */
    private val LOCAL_DATABASE_ERROR_MESSAGE = "Please contact customer support. There has been an error in saving your"
    private val API_ERROR_MESSAGE = "Please contact customer support. There has been an error in syncing your"


    //Model
    private val model : JobDetailsWorkerRepositoryContract = JobDetailsWorkerRepositoryContractImpl()
    /**
     * The repository fetches visits and job details and sends job form updates. The model above
     * creates jobs and adds or edits visits.
     */
    private val repository : JobDetailsRepositoryContract = JobDetailsRepositoryContractImpl()

    //View
    private val view : JobDetailsWorkerContract.JobDetailsWorkerViewContract = jobDetailsWorkerViewContract

    //RxJava
    private val mCompositeDisposable = CompositeDisposable()

    /**
     * Runs after a deleted visit has been saved locally. It reloads the visit's job by id and
     * lowers visitsCount and assignedVisitsCount by one each, so 3 and 2 become 2 and 1, then
     * stores the metadata. If the visit has no job, nothing happens and the view is not notified.
     */
    private fun deleteJobMetaData(visit : Visit) {
        val job1 = visit.job
        if(job1!=null) {
            var job = GeoopApplication.dbFactory.jobsRepository.queryForId(job1.id)
            var metadata = job.metadata
            if(metadata!=null) {
                metadata.visitsCount = metadata.visitsCount - 1
                metadata.assignedVisitsCount = metadata.assignedVisitsCount - 1
                GeoopApplication.dbFactory.handleUpdateJobMetadata(metadata, object: DefaultFactory.DatabaseStatusListener {
                    override fun onSuccess() {
                    }

                    override fun onError(e: Exception?) {
                        recordNewRelicError("ERROR updating JobMetadata", LOCAL_DATABASE_ERROR_MESSAGE+" ${e?.message}")
                        view.showMessage("", "$LOCAL_DATABASE_ERROR_MESSAGE job metadata.")
                    }
                })
            }
            // Called as soon as the metadata update has been requested, without waiting for its
            // onSuccess. It is also called when the job has no metadata.
            view.successDeleteVisit(visit)
        }
    }

    override fun start() {

    }

    /**
     * clear() disposes the current subscriptions. dispose() also marks the container as disposed.
     */
    override fun clear() {
        mCompositeDisposable.clear()
        mCompositeDisposable.dispose()
    }

    /**
     * An id of 0 gets a local id equal to the current epoch time in whole seconds, so a clock
     * reading of 5000 ms gives id 5.
     */
    override fun createOrUpdateJob(job: Job, isEditing : Boolean) {
        if(job.id == 0L) {
            job.id = Date().time/1000
        }
        job.onBeforeInsert()

        // The metadata is stored first. The job itself is saved by updateJobOffline only if that
        // succeeds.
        GeoopApplication.dbFactory.handleUpdateJobMetadata(job.metadata, object: DefaultFactory.DatabaseStatusListener {
            override fun onSuccess() {
                updateJobOffline(job, isEditing)
            }

            override fun onError(e: Exception?) {
                recordNewRelicError("ERROR saving job metadata", LOCAL_DATABASE_ERROR_MESSAGE+" ${e?.message}")
                view.showMessage("", "$LOCAL_DATABASE_ERROR_MESSAGE job.")
            }
        })
    }

    /**
     * The visit is saved locally with no original. Only after that save succeeds is it sent to the
     * server.
     */
    override fun addVisit(visit: Visit) {
        GeoopApplication.dbFactory.handleSingleVisit(visit, null, object:
            DefaultFactory.DatabaseStatusListener {
            override fun onError(e: Exception?) {
                recordNewRelicError("ERROR saving /visits", LOCAL_DATABASE_ERROR_MESSAGE+" ${e?.message}")
                view.showMessage("", "$LOCAL_DATABASE_ERROR_MESSAGE visits.")
            }

            override fun onSuccess() {
                sendAddVisitToRemote(visit)
            }
        })
    }

    /**
     * Local update first. isDelete is carried through to the remote send and later decides between
     * the delete path and the add path in updateVisitOffline.
     */
    override fun editVisit(visit: Visit, isDelete : Boolean) {
        GeoopApplication.dbFactory.handleUpdateVisit(visit, object :
            DefaultFactory.DatabaseStatusListener {
            override fun onError(e: Exception?) {
                recordNewRelicError("ERROR saving /visits", LOCAL_DATABASE_ERROR_MESSAGE+" ${e?.message}")
                view.showMessage("", "$LOCAL_DATABASE_ERROR_MESSAGE visits.")
            }

            override fun onSuccess() {
                sendEditVisitToRemote(visit, isDelete)
            }
        })
    }

    /**
     * Sends every locally stored job whose sync_status field equals 2. Each job is marked in
     * transit before its request. If the query returns no jobs, nothing is sent.
     */
    override fun addJob() {
        val jobRepository = GeoopApplication.dbFactory.jobsRepository
        val jobsToSaveRemotely = HashMap<String, Any>()
        jobsToSaveRemotely.put("sync_status", 2)
        val listJobs = jobRepository.queryForFieldValues(jobsToSaveRemotely)
        for (job in listJobs) {
            ServiceManager.setInTransit(job)
            remoteAddJob(job)
        }
    }

    /**
     * POSTs the job and saves the returned items locally, passing the sent job as the second
     * argument. The in-transit flag is cleared on all three outcomes: local failure, local success
     * and API failure.
     */
    private fun remoteAddJob(job : Job) {
        model.createJob(job)
            .subscribe({response: JobResponse ->
                GeoopApplication.dbFactory.handleJobListWithListener(response.items, job, object :
                    DefaultFactory.DatabaseStatusListener {
                    override fun onError(e: Exception?) {
                        ServiceManager.unsetInTransit(job)
                        recordNewRelicError("ERROR saving /jobs", LOCAL_DATABASE_ERROR_MESSAGE+" ${e?.message}")
                        view.showMessage("", "$LOCAL_DATABASE_ERROR_MESSAGE jobs.")
                    }

                    override fun onSuccess() {
                        ServiceManager.unsetInTransit(job)
                        view.successAddUpdateJob("Job successfully created.")
                    }
                })
            }, {
                e : Throwable? ->
                ServiceManager.unsetInTransit(job)
                recordNewRelicError("ERROR POST /jobs", API_ERROR_MESSAGE+" ${e?.message}")
                view.showMessage("", "$API_ERROR_MESSAGE jobs.")
            })
            .addTo(mCompositeDisposable)
    }

    /**
     * Synchronous read from the local jobs table. No network call is made.
     */
    override fun getJob(id: Long): Job {
        return GeoopApplication.dbFactory.jobsRepository.queryForId(id)
    }

    /**
     * Visits are fetched and saved before the job details are fetched, so job details are
     * requested only after the visits have been stored. The page is passed to showMessage for
     * errors in these two steps.
     */
    override fun refreshList(page : String, jobId : Long) {
        repository.getVisitsOfJobById(jobId)
            .subscribe({response: VisitResponse ->
                GeoopApplication.dbFactory.handleVisitListWithListener(response.items, null, object :
                    DefaultFactory.DatabaseStatusListener {
                    override fun onError(e: Exception?) {
                        recordNewRelicError("ERROR saving /visits by id", LOCAL_DATABASE_ERROR_MESSAGE+" ${e?.message}")
                        view.showMessage(page, "$LOCAL_DATABASE_ERROR_MESSAGE visits.")
                    }

                    override fun onSuccess() {
                        getJobById(page, jobId)
                    }
                })
            }, {
                    e : Throwable? ->
                recordNewRelicError("ERROR GET /visits by id", API_ERROR_MESSAGE+" ${e?.message}")
                view.showMessage(page, "$API_ERROR_MESSAGE visits.")
            })
            .addTo(mCompositeDisposable)
    }

    /**
     * The returned job items are stored through updateJobListResponseOffline. That method reports
     * its own local-save errors with an empty page rather than this one.
     */
    private fun getJobById(page : String, jobId: Long) {
        repository.getJobDetails(jobId)
            .subscribe({response: JobResponse ->
                updateJobListResponseOffline(response.items)
            }, {e: Throwable? ->
                recordNewRelicError("ERROR GET /jobs by id", API_ERROR_MESSAGE+" ${e?.message}")
                view.showMessage(page, "$API_ERROR_MESSAGE jobs.")
            })
            .addTo(mCompositeDisposable)
    }

    /**
     * Stores the server's copy of the visit together with the visit that was sent. It runs once
     * per item in the response, so N returned visits give N view notifications. An empty response
     * leaves the original visit in transit and the view unnotified.
     */
    private fun updateVisitOffline(visit: Visit, originalVisit: Visit, isDelete : Boolean) {
        GeoopApplication.dbFactory.handleSingleVisit(visit, originalVisit, object :
            DefaultFactory.DatabaseStatusListener {
            override fun onError(e: Exception?) {
                ServiceManager.unsetInTransit(originalVisit)
                recordNewRelicError("ERROR saving /visits", LOCAL_DATABASE_ERROR_MESSAGE+" ${e?.message}")
                view.showMessage("", "$LOCAL_DATABASE_ERROR_MESSAGE visits.")
            }

            override fun onSuccess() {
                // The in-transit flag set when the request was sent is cleared once the local
                // save completes, whatever its outcome.
                ServiceManager.unsetInTransit(originalVisit)
                if (isDelete)
                    // On the delete path, the job metadata counts are lowered before the view
                    // hears of the deletion.
                    deleteJobMetaData(visit)
                else
                    view.successAddVisit()
            }
        })
    }

    /**
     * Puts the message under the key "exception" and records it through EventLogger with level
     * "ERROR" and the given title.
     */
    internal fun recordNewRelicError(errorTitle : String, message : String) {
        val params = HashMap<String, Any>()
        params["exception"] = message
        EventLogger.record("ERROR", errorTitle, params)
    }

    /**
     * Saves a job built in createOrUpdateJob. On success, isEditing is passed unchanged to the
     * view.
     */
    private fun updateJobOffline(job: Job, isEditing : Boolean) {
        GeoopApplication.dbFactory.handleSingleJobWithListener(job, object :
            DefaultFactory.DatabaseStatusListener {
            override fun onError(e: Exception?) {
                recordNewRelicError("ERROR saving /visits", LOCAL_DATABASE_ERROR_MESSAGE+" ${e?.message}")
                view.showMessage("", "$LOCAL_DATABASE_ERROR_MESSAGE visits.")
            }

            override fun onSuccess() {
                view.successUpdateJobOffline(isEditing)
            }
        })
    }

    /**
     * Shared by getJobById and updateJob, so both report "Job successfully updated." once the list
     * is stored. The second argument is null here, whereas remoteAddJob passes the job it sent.
     */
    private fun updateJobListResponseOffline(list : List<Job>) {
        GeoopApplication.dbFactory.handleJobListWithListener(list, null, object :
            DefaultFactory.DatabaseStatusListener {
            override fun onError(e: Exception?) {
                recordNewRelicError("ERROR saving /jobs", LOCAL_DATABASE_ERROR_MESSAGE+" ${e?.message}")
                view.showMessage("", "$LOCAL_DATABASE_ERROR_MESSAGE jobs.")
            }

            override fun onSuccess() {
                view.successAddUpdateJob("Job successfully updated.")
            }
        })
    }

    /**
     * Unlike createOrUpdateJob, this sends the job to the server first and stores only what the
     * server returns.
     */
    override fun updateJob(job: Job) {
        repository.updateJobForm(job)
            .subscribe({response: JobResponse ->
                updateJobListResponseOffline(response.items)
            }, { e: Throwable? ->
                recordNewRelicError("ERROR PATCH /jobs", "$API_ERROR_MESSAGE "+ e?.message)
                // Shows the raw exception message, not the prefixed API message that was logged.
                view.showMessage("", e?.message)
            })
            .addTo(mCompositeDisposable)
    }

    /**
     * Marks the visit in transit before the request. The flag is cleared on an API error here, or
     * after each local save in updateVisitOffline.
     */
    fun sendAddVisitToRemote(originalVisit: Visit) {
        ServiceManager.setInTransit(originalVisit)
        model.addVisit(originalVisit)
            .subscribe({response: VisitResponse ->
                for (visit in response.items) {
                    updateVisitOffline(visit, originalVisit, false)
                }
            }, {e: Throwable? ->
                ServiceManager.unsetInTransit(originalVisit)
                recordNewRelicError("ERROR GET /visits by id", "$API_ERROR_MESSAGE "+e?.message)
                view.showMessage("", "$API_ERROR_MESSAGE visits.")
            })
            .addTo(mCompositeDisposable)
    }

    fun sendEditVisitToRemote(originalVisit: Visit, isDelete : Boolean) {
        ServiceManager.setInTransit(originalVisit)
        // On delete, notes, modified and created are set to null on the caller's own Visit object
        // before it is sent. updateVisitOffline therefore receives this altered object as
        // originalVisit.
        if(isDelete) {
            originalVisit.notes = null
            originalVisit.modified = null
            originalVisit.created = null
        }
        model.editVisit(originalVisit)
            .subscribe({response: VisitResponse ->
                for (visit in response.items) {
                    updateVisitOffline(visit, originalVisit, isDelete)
                }
            }, {e: Throwable? ->
                e?.printStackTrace()
                // Clears the in-transit flag so the visit is not left marked after a failed
                // request.
                ServiceManager.unsetInTransit(originalVisit)
                recordNewRelicError("ERROR GET /visits by id", "$API_ERROR_MESSAGE "+e?.message)
                view.showMessage("", "$API_ERROR_MESSAGE visits.")
            })
            .addTo(mCompositeDisposable)
    }
}
