/*
 * Refreshes job statuses and then events from the API, writing each into the local database before
 * moving on. The refresh runs as a chain: statuses are fetched and stored, the status timestamp
 * preference is updated, then events are fetched, deletion events are applied, the event timestamp
 * is updated and the view is told of success. Any failure stops the chain, shows the view a
 * generic message and logs the detailed one. All subscriptions share one container, so clear can
 * cancel the chain at any stage.
 */
package com.jalvatra.geoopmobee.dialogs.job_status

import com.jalvatra.geoopmobee.api.v2.models.Event
import com.jalvatra.geoopmobee.api.v2.provider.DefaultFactory
import com.jalvatra.geoopmobee.application.GeoopApplication
import com.jalvatra.geoopmobee.jobs.JobListRepositoryContract
import com.jalvatra.geoopmobee.jobs.JobListRepositoryContractImpl
import com.jalvatra.geoopmobee.preferences.Preferences
import com.jalvatra.geoopmobee.utils.Utils
import com.jalvatra.geoopmobee.utils.logger.EventLogger
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import org.joda.time.DateTime

class JobStatusDialogPresenter(jobStatusViewContract: JobStatusContract.JobStatusViewContract) :
    JobStatusContract.JobStatusPresenterContract {

    /**
     * Joined with a noun at each use, e.g. "...saving your status(es)"; this is the text for local
     * database failures.
     */
    private val LOCAL_DATABASE_ERROR_MESSAGE =
        "Please contact customer support. There has been an error in saving your"
    private val API_ERROR_MESSAGE =
        "Please contact customer support. There has been an error in syncing your"
    private val repository: JobListRepositoryContract = JobListRepositoryContractImpl()
    private val view = jobStatusViewContract
    private val mCompositeDisposable = CompositeDisposable()

    /**
     * Cancels a running refresh. The dialog calls this on every pause and keeps this presenter, so
     * the container is only cleared, not disposed, and Refresh works again after a resume.
     */
    override fun clear() {
        mCompositeDisposable.clear()
    }

    /**
     * Starts the chain; getEvents runs only from the database success callback, so events are
     * never fetched when storing statuses fails.
     */
    override fun refreshList() {
        repository.getStatuses().subscribe({

            GeoopApplication.dbFactory.handleStatusListWithListener(it.items, null,
                object : DefaultFactory.DatabaseStatusListener{
                    override fun onError(e: Exception?) {
                        e?.printStackTrace()
                        triggerError(
                            "ERROR GET /statuses",
                            e?.message ?: "$LOCAL_DATABASE_ERROR_MESSAGE status(es)",
                            "$LOCAL_DATABASE_ERROR_MESSAGE status(es)"
                        )
                    }

                    override fun onSuccess() {
                        updateLastModifiedDate("status_last_modified")
                        getEvents()
                    }
                }
                )
        }, {
            it.printStackTrace()
            triggerError(
                "ERROR GET /statuses",
                it.message ?: "$API_ERROR_MESSAGE status(es)",
                "$API_ERROR_MESSAGE status(es)"
            )
        }).addTo(mCompositeDisposable)
    }

    private fun getEvents() {
        repository.getEvents().subscribe({
            if (isEventsProcessSuccess(it.items).first) {
                updateLastModifiedDate("events_last_modified")
                view.successRefreshStatuses()
            } else {
                triggerError(
                    "ERROR GET /events",
                    isEventsProcessSuccess(it.items).second
                        ?: "$LOCAL_DATABASE_ERROR_MESSAGE event(s)",
                    "$LOCAL_DATABASE_ERROR_MESSAGE event(s)"
                )
            }
        }, {
            it.printStackTrace()
            triggerError(
                "ERROR GET /events",
                it.message ?: "$API_ERROR_MESSAGE event(es)",
                "$API_ERROR_MESSAGE event(es)"
            )
        }).addTo(mCompositeDisposable)
    }

    /**
     * Deletes the stored status for every type 107 event and reports a pair of (success, last
     * error message). It starts at (true, ""), so an empty list or one with no such events counts
     * as success; if two deletions fail, the second message wins. The pair only reflects failures
     * reported before handleStatusDeleteWithListener returns, since result is read right after the
     * loop.
     */
    private fun isEventsProcessSuccess(events: List<Event>): Pair<Boolean, String?> {
        var result: Pair<Boolean, String?> = Pair(true, "")
        events.forEach {
            if (it.type.toInt() == 107) {
                GeoopApplication.dbFactory.handleStatusDeleteWithListener(it.data.id,
                    object : DefaultFactory.DatabaseStatusListener{
                        override fun onError(e: Exception?) {
                            e?.printStackTrace()
                            result = Pair(false, e?.message)
                        }
                        override fun onSuccess() { }
                    })
            }
        }
        return result
    }

    private fun recordNewRelicError(errorTitle: String, message: String) {
        val map = hashMapOf<String, String>("exception" to message)
        EventLogger.record("ERROR", errorTitle, map)
    }

    /**
     * Stores the current time, formatted by Utils, under the given preference key; called only
     * after the matching data was saved.
     */
    private fun updateLastModifiedDate(key: String) {
        val time = Utils.convertJodaDateTimeToRFC1123(DateTime.now())
        Preferences.setString(key, GeoopApplication.instance(), time)
    }

    /**
     * The view always receives page ""; errorMessage is sent to EventLogger as the "exception"
     * value of an ERROR record titled errorTitle.
     */
    private fun triggerError(errorTitle: String, errorMessage: String, message: String) {
        view.showMessage("", message)
        recordNewRelicError(errorTitle, errorMessage)
    }

    override fun start() {
    }
}
