/*
 * Runs a full sync from the server into the local database as a chain where each step waits for
 * the one before it. Each fetch is subscribed and its items are handed to the database factory,
 * and only that save's success callback starts the next fetch. The order is jobs, clients,
 * statuses, visits and users, then a second jobs fetch that tells the view the refresh succeeded.
 * Each successful step writes its own last-modified stamp into preferences. Any fetch or save
 * failure ends the chain through triggerError. All subscriptions sit in one composite disposable,
 * which clear releases.
 */
package com.jalvatra.geoopmobee.jobs

import com.jalvatra.geoopmobee.api.v2.provider.DefaultFactory
import com.jalvatra.geoopmobee.api.v2.response.convertListToLegacyEntity
import com.jalvatra.geoopmobee.application.GeoopApplication
import com.jalvatra.geoopmobee.preferences.Preferences
import com.jalvatra.geoopmobee.utils.Utils
import com.jalvatra.geoopmobee.utils.logger.EventLogger
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import org.joda.time.DateTime
import timber.log.Timber
import java.util.Date

class JobListPresenter(jobListViewContract: JobListContract.JobListViewContract) : JobListContract.JobListPresenterContract {

    /**
     * Prefix for failed local saves; callers append either an entity noun for the user or a stack
     * trace for the logger.
     */
    val LOCAL_DATABASE_ERROR_MESSAGE = "Please contact customer support. There has been an error in saving your"
    private val API_ERROR_MESSAGE = "Please contact customer support. There has been an error in syncing your"

    private val view: JobListContract.JobListViewContract = jobListViewContract
    private val repository: JobListRepositoryContract = JobListRepositoryContractImpl()
    private val mCompositeDisposable = CompositeDisposable()

    /**
     * Date the jobs fetch filters on. It is read from preferences only on the first jobs call, so
     * the last call reuses it even though the first call's save has already overwritten the stored
     * stamp.
     */
    private var jobsModifiedDate: Date? = null

    fun getClients() {
        repository
                .getClients().subscribe({ response ->

                    GeoopApplication.dbFactory.handleClientListWithListener(response.items, null, object : DefaultFactory.DatabaseStatusListener {
                        override fun onSuccess() {
                            updateLastModifiedDate("clients_last_modified")
                            // Called without an argument, so isStartCall takes the contract's
                            // default. The chain goes on to visits only when that value is false.
                            getStatuses()
                        }

                        override fun onError(e: Exception?) {
                            e?.printStackTrace()
                            triggerError("ERROR saving /clients","$LOCAL_DATABASE_ERROR_MESSAGE ${e?.stackTraceToString()}","$LOCAL_DATABASE_ERROR_MESSAGE client(s)")
                        }

                    })

                }) { e ->
                    e.printStackTrace()

                    triggerError("ERROR GET /clients","$API_ERROR_MESSAGE ${e.stackTraceToString()}","$API_ERROR_MESSAGE client(s)")
                }.addTo(mCompositeDisposable)
    }

    fun getJobs(isLastCall: Boolean) {

        if (!isLastCall) {
            jobsModifiedDate = getJobsLastModifiedDate()
        }

        // Captured before the request rather than after the save, so the stored stamp is no later
        // than the moment the data was asked for.
        val requestTime: DateTime = DateTime.now()
        repository
                .getAllJobs(jobsModifiedDate).subscribe({ response ->

                    GeoopApplication.dbFactory.handleJobListWithListener(response.items, null, object : DefaultFactory.DatabaseStatusListener {
                        override fun onSuccess() {
                            Preferences.setString("jobs_last_modified", GeoopApplication.instance(), Utils.convertJodaDateTimeToRFC1123(requestTime))

                            // Example: the stored stamp is T0, so the first call fetches since T0
                            // and stores T1. The last call still fetches since T0 because the
                            // field was not reread, then stores T2 and reports success instead of
                            // starting clients again.
                            if (isLastCall) {
                                view.successRefreshAllJobs()
                            } else {
                                getClients()
                            }
                        }

                        override fun onError(e: Exception?) {
                            e?.printStackTrace()
                            triggerError("ERROR saving /jobs","$LOCAL_DATABASE_ERROR_MESSAGE ${e?.stackTraceToString()}","$LOCAL_DATABASE_ERROR_MESSAGE job(s)")
                        }

                    })

                },
                        { e ->
                            e.printStackTrace()

                            triggerError("ERROR GET /jobs","$API_ERROR_MESSAGE ${e.stackTraceToString()}","$API_ERROR_MESSAGE job(s)")
                        }).addTo(mCompositeDisposable)

    }

    fun getUser() {
        repository
                .getUsers().subscribe({ response ->

                    GeoopApplication.dbFactory.handleUserResponseWithListener(response.items.convertListToLegacyEntity(), arrayListOf(), object : DefaultFactory.DatabaseStatusListener {
                        override fun onSuccess() {
                            updateLastModifiedDate("users_last_modified")
                            // Users is the last entity step; passing true makes the final jobs
                            // fetch end the chain.
                            getJobs(true)

                        }

                        override fun onError(e: Exception?) {
                            e?.printStackTrace()
                            triggerError("ERROR saving /users","$LOCAL_DATABASE_ERROR_MESSAGE ${e?.stackTraceToString()}","$LOCAL_DATABASE_ERROR_MESSAGE user(s)")
                        }

                    })

                },
                        { e ->
                            Timber.e("getUser() API error")
                            e.printStackTrace()

                            triggerError("ERROR GET /users","$API_ERROR_MESSAGE ${e.stackTraceToString()}","$API_ERROR_MESSAGE user(s)")
                        }).addTo(mCompositeDisposable)
    }

    fun getVisits() {
        repository
                .getVisits().subscribe({ response ->

                    GeoopApplication.dbFactory.handleVisitListWithListener(response.items, null, object : DefaultFactory.DatabaseStatusListener {

                        override fun onSuccess() {
                            updateLastModifiedDate("visits_last_modified")
                            getUser()

                        }

                        override fun onError(e: Exception?) {
                            e?.printStackTrace()
                            triggerError("ERROR saving /visits","$LOCAL_DATABASE_ERROR_MESSAGE ${e?.stackTraceToString()}","$LOCAL_DATABASE_ERROR_MESSAGE visit(s)")
                        }

                    })
                },
                        { e ->
                            e.printStackTrace()

                            triggerError("ERROR GET /visits","$API_ERROR_MESSAGE ${e.stackTraceToString()}","$API_ERROR_MESSAGE visit(s)")
                        }).addTo(mCompositeDisposable)
    }

    /**
     * Logs an event of type "ERROR" with the detail under the key "exception".
     */
    private fun recordNewRelicError(errorTitle: String, message: String){

        val map = HashMap<String,String>()
        map.put("exception",message)

        EventLogger.record("ERROR",errorTitle,map)
    }

    /**
     * Shared end of every failure path: no next step is called, so the chain stops here. The view
     * gets the short message, while the logger gets the title and the detailed message with its
     * stack trace.
     */
    fun triggerError(errorTitle: String, errorMessage: String, message: String){
        view.failedRefreshAllJobs()
        view.showMessage(message)
        recordNewRelicError(errorTitle,errorMessage)
    }

    /**
     * Unlike the jobs stamp, this one is taken after the save completes, formatted as an RFC 1123
     * string.
     */
    fun updateLastModifiedDate(key: String) {
        val now: DateTime = DateTime.now()
        val utcDate = Utils.convertJodaDateTimeToRFC1123(now)
        Preferences.setString(key, GeoopApplication.instance(), utcDate)
    }

    /**
     * Clear disposes the live subscriptions. Once the composite is disposed, any subscription
     * added later through addTo is disposed at once, so later sync calls on this presenter do
     * nothing.
     */
    override fun clear() {
        mCompositeDisposable.clear()
        mCompositeDisposable.dispose()
    }

    override fun start() {

    }

    // Sync chain: jobs -> clients -> statuses -> visits -> users -> jobs (last call)
    override fun refreshAllJobDetails() {
        // Passing false makes getJobs reload the stored jobs date and continue on to clients.
        getJobs(false)
    }

    /**
     * With isStartCall true, the statuses are saved and the view reloads them without the rest of
     * the chain running.
     */
    override fun getStatuses(isStartCall: Boolean) {
        repository.getStatuses().subscribe({ response ->
            GeoopApplication.dbFactory.handleStatusListWithListener(response.items, null, object : DefaultFactory.DatabaseStatusListener {
                override fun onSuccess() {
                    updateLastModifiedDate("status_last_modified")
                    if (isStartCall){
                        view.loadStatuses()
                    }else{
                        getVisits()
                    }
                }

                override fun onError(e: Exception?) {
                    e?.printStackTrace()
                    triggerError("ERROR saving /statuses","$LOCAL_DATABASE_ERROR_MESSAGE ${e?.stackTraceToString()}","$LOCAL_DATABASE_ERROR_MESSAGE status(es)")
                }

            })
        },
                { e ->
                    e.printStackTrace()

                    triggerError("ERROR GET /statuses","$API_ERROR_MESSAGE ${e.stackTraceToString()}","$API_ERROR_MESSAGE status(es)")
                }).addTo(mCompositeDisposable)
    }

    /**
     * Reads the stamp written by getJobs's save callback and turns the RFC 1123 string back into a
     * Date; null is passed as the fallback when none was stored.
     */
    fun getJobsLastModifiedDate(): Date? {
        val dateString = Preferences.getString("jobs_last_modified", GeoopApplication.instance(), null)
        return Utils.getDateFromRFC1123DateString(dateString)
    }


}
