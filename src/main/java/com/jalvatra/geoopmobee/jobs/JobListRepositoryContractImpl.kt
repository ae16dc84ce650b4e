/*
 * Fetches jobs, clients, events, statuses, users and visits from the remote API. Each result is
 * wrapped in an RxJava Single that starts its HTTP call only when subscribed. Each getter reads
 * its sync cut-off date from preferences at subscribe time (jobs take it as an argument instead)
 * and builds a map of query values with a private parameter builder. It then issues an
 * asynchronous Retrofit call and turns the outcome into onSuccess or onError on the observer.
 * Non-2xx responses go through handleApiResponseError, which turns the server's JSON error body
 * into an ApiErrorException.
 */
package com.jalvatra.geoopmobee.jobs

import com.jalvatra.geoopmobee.api.v2.request.ClientRequest
import com.jalvatra.geoopmobee.api.v2.request.JobRequest
import com.jalvatra.geoopmobee.api.v2.request.VisitRequest
import com.jalvatra.geoopmobee.api.v2.response.ClientResponse
import com.jalvatra.geoopmobee.api.v2.response.EventResponse
import com.jalvatra.geoopmobee.api.v2.response.JobResponse
import com.jalvatra.geoopmobee.api.v2.response.StatusResponse
import com.jalvatra.geoopmobee.api.v2.response.UserResponse
import com.jalvatra.geoopmobee.api.v2.response.VisitResponse
import com.jalvatra.geoopmobee.application.GeoopApplication
import com.jalvatra.geoopmobee.application.GeoopSession
import com.jalvatra.geoopmobee.preferences.Preferences
import com.jalvatra.geoopmobee.utils.ISO8601
import com.jalvatra.geoopmobee.utils.Utils
import com.jalvatra.retrofit2.ApiService
import com.jalvatra.retrofit2.forms.response.ErrorResponse
import com.jalvatra.retrofit2.mfa.response.ApiErrorException
import com.jalvatra.retrofit2.utils.JsonHelper
import io.reactivex.Single
import io.reactivex.SingleObserver
import java.util.Calendar
import java.util.Date
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds no stored fields. The cut-off dates are computed properties that read preferences on each
 * access, so one instance can be reused and each new subscription sees the latest stored value.
 */
class JobListRepositoryContractImpl : JobListRepositoryContract {

    /**
     * Unlike the other getters, the cut-off date comes from the caller rather than from
     * preferences. Nothing happens until subscription, and each subscription builds fresh
     * parameters and sends its own request.
     */
    override fun getAllJobs(lastModifiedDate: Date?): Single<JobResponse> {
        return Utils
                .createSingle(object : Single<JobResponse>() {
                    override fun subscribeActual(observer: SingleObserver<in JobResponse>) {
                        // The string "1,1000" is passed through unchanged as the page value. The
                        // keys read below must match the keys the builder writes.
                        val params = getAllJobsParameters(lastModifiedDate, "1,1000")
                        // enqueue runs the call asynchronously, so subscribeActual returns at once
                        // and the observer is signalled later from the callback.
                        ApiService.IEndPoints(ApiService.Method.GET)
                                .getAllJobs(
                                        params["fields"],
                                        params["flags"],
                                        params["page"],
                                        params["where"]).enqueue(object : Callback<JobResponse> {
                                    // Transport-level failures arrive here rather than in
                                    // onResponse and are passed to the observer unchanged.
                                    override fun onFailure(call: Call<JobResponse>, t: Throwable) {
                                        observer.onError(t)
                                    }

                                    // A 2xx with a body yields onSuccess. A 2xx whose body is
                                    // null, such as a 204, becomes a generic ApiErrorException.
                                    // Any other status has its error body parsed for a message.
                                    override fun onResponse(call: Call<JobResponse>, response: Response<JobResponse>) {
                                        // The try catches exceptions thrown while reading or
                                        // parsing the error body, so they reach the observer as
                                        // onError instead of escaping into the callback.
                                        try {
                                            if (response.isSuccessful) {
                                                val responseBody = response.body()
                                                if (responseBody != null) {
                                                    observer.onSuccess(responseBody)
                                                } else {
                                                    observer.onError(ApiErrorException("Server error."))
                                                }
                                            } else {
                                                // string() reads the whole error body, which can be
                                                // consumed only once. A missing error body gives
                                                // null, which is handed on as it is.
                                                val error = response.errorBody()?.string()
                                                handleApiResponseError(error, observer)
                                            }
                                        } catch (e: Exception) {
                                            observer.onError(e)
                                        }
                                    }

                                })
                    }

                })
    }

    /**
     * @return clients which was modified after cache last modified date.
     */
    override fun getClients(): Single<ClientResponse> {
        // Uses the same request and response handling as getAllJobs, with the cut-off read from
        // the "clients_last_modified" preference and the page value "1,200".
        return Utils.createSingle(object : Single<ClientResponse>() {
            override fun subscribeActual(observer: SingleObserver<in ClientResponse>) {
                // Read inside subscribeActual rather than when the Single is created, so a Single
                // built before a sync completes still uses the newest stored date.
                val lastModifiedDate: Date? = clientsLastModifiedDate
                val params = getAllClientsParameters(lastModifiedDate, "1,200")
                ApiService.IEndPoints(ApiService.Method.GET)
                    .getClients(params["fields"], params["flags"], params["page"], params["where"])
                        .enqueue(object : Callback<ClientResponse> {
                            override fun onFailure(call: Call<ClientResponse>, t: Throwable) {
                                observer.onError(t)
                            }

                            override fun onResponse(call: Call<ClientResponse>, response: Response<ClientResponse>) {
                                try {
                                    if (response.isSuccessful) {
                                        val responseBody = response.body()
                                        if (responseBody != null) {
                                            observer.onSuccess(responseBody)
                                        } else {
                                            observer.onError(ApiErrorException("Server error."))
                                        }
                                    } else {
                                        val error = response.errorBody()?.string()
                                        handleApiResponseError(error, observer)
                                    }
                                } catch (e: Exception) {
                                    observer.onError(e)
                                }
                            }

                        })
            }
        })
    }

    /**
     * Uses the same callback mapping as getAllJobs, with the cut-off taken from
     * "events_last_modified". The where clause built from it also filters on the signed-in user's
     * id.
     */
    override fun getEvents(): Single<EventResponse> {
        return Utils
                .createSingle(object : Single<EventResponse>() {
                    override fun subscribeActual(observer: SingleObserver<in EventResponse>) {
                        val lastModifiedDate: Date? = eventsLastModifiedDate
                        val params = getAllEventsParameters(lastModifiedDate, "1,1000")
                        ApiService.IEndPoints(ApiService.Method.GET)
                                .getEvents(
                                        params["fields"],
                                        params["flags"],
                                        params["page"],
                                        params["where"]).enqueue(object : Callback<EventResponse> {
                                    override fun onFailure(call: Call<EventResponse>, t: Throwable) {
                                        observer.onError(t)
                                    }

                                    override fun onResponse(call: Call<EventResponse>, response: Response<EventResponse>) {
                                        try {
                                            if (response.isSuccessful) {
                                                val responseBody = response.body()

                                                if (responseBody != null) {
                                                    observer.onSuccess(responseBody)
                                                } else {
                                                    observer.onError(ApiErrorException("Server error."))
                                                }
                                            } else {
                                                val error = response.errorBody()?.string()
                                                handleApiResponseError(error, observer)
                                            }
                                        } catch (e: Exception) {
                                            observer.onError(e)
                                        }
                                    }

                                })
                    }

                })
    }

    /**
     * Reads "status_last_modified" and uses "1,200" as the page value. This endpoint takes flags,
     * page and a third string argument, but no fields list.
     */
    override fun getStatuses(): Single<StatusResponse> {
        return Utils
                .createSingle(object : Single<StatusResponse>() {
                    override fun subscribeActual(observer: SingleObserver<in StatusResponse>) {
                        val lastModifiedDate: Date? = statusesLastModifiedDate
                        val params = getAllStatusesParameters(lastModifiedDate, "1,200")
                        ApiService.IEndPoints(ApiService.Method.GET)
                                .getStatuses(params["flags"], params["page"], "")
                                .enqueue(object : Callback<StatusResponse> {
                                    override fun onFailure(call: Call<StatusResponse>, t: Throwable) {
                                        observer.onError(t)
                                    }

                                    override fun onResponse(call: Call<StatusResponse>, response: Response<StatusResponse>) {
                                        try {
                                            if (response.isSuccessful) {
                                                val responseBody = response.body()
                                                if (responseBody != null) {
                                                    observer.onSuccess(responseBody)
                                                } else {
                                                    observer.onError(ApiErrorException("Server error."))
                                                }
                                            } else {
                                                val error = response.errorBody()?.string()
                                                handleApiResponseError(error, observer)
                                            }
                                        } catch (e: Exception) {
                                            observer.onError(e)
                                        }
                                    }

                                })
                    }

                })
    }

    /**
     * Reads "users_last_modified", but the request sends only the fields, flags and page values,
     * with no where argument.
     */
    override fun getUsers(): Single<UserResponse> {
        return Utils
                .createSingle(object : Single<UserResponse>() {
                    override fun subscribeActual(observer: SingleObserver<in UserResponse>) {
                        val lastModifiedDate = userLastModifiedDate
                        val params = getUserParameters(lastModifiedDate, "1,1000")
                        ApiService.IEndPoints(ApiService.Method.GET)
                                .getUsers(
                                        params["fields"],
                                        params["flags"],
                                        params["page"]).enqueue(object : Callback<UserResponse> {
                                    override fun onFailure(call: Call<UserResponse>, t: Throwable) {
                                        observer.onError(t)
                                    }

                                    override fun onResponse(call: Call<UserResponse>, response: Response<UserResponse>) {
                                        try {
                                            if (response.isSuccessful) {
                                                val responseBody = response.body()
                                                if (responseBody != null) {
                                                    observer.onSuccess(responseBody)
                                                } else {
                                                    observer.onError(ApiErrorException("Server error."))
                                                }
                                            } else {
                                                val error = response.errorBody()?.string()
                                                handleApiResponseError(error, observer)
                                            }
                                        } catch (e: Exception) {
                                            observer.onError(e)
                                        }
                                    }

                                })
                    }

                })
    }

    /**
     * Reads "visits_last_modified". The visit where clause also bounds a time window around now,
     * so the result depends on the current clock as well as on the stored date.
     */
    override fun getVisits(): Single<VisitResponse> {
        return Utils
                .createSingle(object : Single<VisitResponse>() {
                    override fun subscribeActual(observer: SingleObserver<in VisitResponse>) {
                        val lastModifiedDate: Date? = visitsLastModifiedDate
                        val params = getAllVisitsParameters(lastModifiedDate, "1,1000")
                        ApiService.IEndPoints(ApiService.Method.GET)
                                .getAllVisits(
                                        params["fields"],
                                        params["flags"],
                                        params["page"],
                                        params["where"]).enqueue(object : Callback<VisitResponse> {
                                    override fun onFailure(call: Call<VisitResponse>, t: Throwable) {
                                        observer.onError(t)
                                    }

                                    override fun onResponse(
                                            call: Call<VisitResponse>,
                                            response: Response<VisitResponse>) {
                                        try {
                                            if (response.isSuccessful) {
                                                val responseBody = response.body()
                                                if (responseBody != null) {
                                                    observer.onSuccess(responseBody)
                                                } else {
                                                    observer.onError(ApiErrorException("Server error."))
                                                }
                                            } else {
                                                val error = response.errorBody()?.string()
                                                handleApiResponseError(error, observer)
                                            }
                                        } catch (e: Exception) {
                                            observer.onError(e)
                                        }
                                    }

                                })
                    }

                })
    }

    /**
     * With a cut-off date D, the where value is modified > "D", with D formatted by
     * ISO8601.toString. With no date, the where value is an empty string. The page value comes
     * from the caller, and the fields come from ClientRequest's default list.
     */
    private fun getAllClientsParameters(
            lastModifiedDate: Date?,
            page: String): Map<String, String> {
        val params = HashMap<String, String>()
        val fields = ClientRequest.getAllClientsDefaultFields()
        params["fields"] = fields
        params["flags"] = "recordsCount"
        params["page"] = page
        val where = if (lastModifiedDate != null) "modified > \"" + ISO8601.toString(lastModifiedDate) + "\"" else ""
        params["where"] = where
        return params
    }

    /**
     * With date D and user id U, the where value reads (type = 107 AND timestamp > "D") OR (type =
     * 104 AND (...) AND user.id = U AND timestamp > "D"). With no date, the second group simply
     * closes after the user id, so its timestamp bound is absent.
     */
    private fun getAllEventsParameters(lastModifiedDate: Date?, page: String): Map<String, String> {
        val params = HashMap<String, String>()
        val fields = "*,[]"
        params["fields"] = fields
        params["flags"] = "recordsCount"
        params["page"] = page
        // Type 107 events since the last sync, plus type 104 user change / unassigned events of the current user
        var where = "(type = 107 AND timestamp > \"" + ISO8601.toString(lastModifiedDate) + "\")" +
                " OR (type = 104 AND ((description contains \"user change\") OR " +
                "(description contains \"unassigned\")) AND user.id = " + GeoopSession.getUserId() + " "

        where += if (lastModifiedDate != null) {
            "AND timestamp > \"" + ISO8601.toString(lastModifiedDate) + "\")"
        } else {
            ")"
        }

        // The opening parenthesis of the second group is closed only by the suffix appended above,
        // so both branches of that if must end with ")" to keep the clause balanced.
        params["where"] = where
        return params
    }

    /**
     * Combines the caller's cut-off with a forward horizon of one calendar month from now. The
     * outer parentheses make template = false apply to both OR branches, and the ISO8601 form of
     * each date is quoted inside the string.
     */
    private fun getAllJobsParameters(lastModifiedDate: Date?, page: String): Map<String, String> {
        val params = HashMap<String, String>()
        val fields = JobRequest.getAllJobDefaultFields()
        params["fields"] = fields
        params["flags"] = "recordsCount"
        params["page"] = page
        // Calendar.getInstance uses the default time zone and locale. Adding one month clamps the
        // day when the next month is shorter, so a 31st becomes that month's last day.
        val cal = Calendar.getInstance()
        cal.add(Calendar.MONTH, 1)
        val date = cal.time
        // Status type 5 jobs modified since the last sync, plus other jobs modified since then
        // that start within the next month or have no start time; templates excluded
        val where = "((status.type = 5 AND modified > \"" + ISO8601.toString(lastModifiedDate) + "\")" +
            " OR (status.type != 5 AND modified > \"" + ISO8601.toString(lastModifiedDate) + "\" " +
            "AND (startTime < \"" + ISO8601.toString(date) + "\" OR startTime = null))) " +
            "AND template = false"
        params["where"] = where
        return params
    }

    /**
     * Produces only flags, page and where, with no fields entry. With no cut-off, the where value
     * is an empty string.
     */
    private fun getAllStatusesParameters(
            lastModifiedDate: Date?,
            page: String): Map<String, String> {
        val params = HashMap<String, String>()
        params["flags"] = "recordsCount"
        params["page"] = page
        val where = if (lastModifiedDate != null) "modified > \"" + ISO8601.toString(lastModifiedDate) + "\"" else ""
        params["where"] = where
        return params
    }

    /**
     * Limits visits to those overlapping a window from Utils.getCacheOffset() to three months
     * ahead. The end time must be at or after the lower bound and the start time at or before the
     * upper bound.
     */
    private fun getAllVisitsParameters(
            lastModifiedDate: Date?,
            page: String): Map<String, String> {
        val params = HashMap<String, String>()
        val fields = VisitRequest.getAllVisitsDefaultFields()
        params["fields"] = fields
        params["flags"] = "recordsCount"
        params["page"] = page
        val cal = Calendar.getInstance()
        cal.add(Calendar.MONTH, 3)
        val tillDate = cal.time

        // With date D, the clause ends AND modified > "D" AND job.template = false, so deleted
        // visits changed since D are not filtered out. Without a date, it ends AND deleted = false
        // AND job.template = false. Both branches end with a space, so the final AND joins
        // correctly.
        val where =
                "endTime >= \"" + ISO8601.toString(Utils.getCacheOffset()) + "\" AND " +
                        "startTime <= \"" + ISO8601.toString(tillDate) + "\"" +
                        (if (lastModifiedDate != null) " AND modified > \"" +
                                ISO8601.toString(lastModifiedDate) + "\" "
                        else " AND deleted = false ") +
                                "AND job.template = false"
        params["where"] = where
        return params
    }

    /**
     * Produces fields, flags and page only. The date argument never enters the map.
     */
    private fun getUserParameters(
            lastModifiedDate: Date?,
            page: String): Map<String, String> {
        val params = HashMap<String, String>()
        val fields = "*,[*],locations[*],role[*],status"
        params["fields"] = fields
        params["flags"] = "recordsCount"
        params["page"] = page
        return params
    }

    /**
     * Computed on every access and not cached. A missing preference is passed to the parser as
     * null, and the resulting Date may be null, which each parameter builder handles in its own
     * way.
     */
    private val clientsLastModifiedDate: Date?
        get() {
            val lastModifiedDateUTC = Preferences.getString(
                    "clients_last_modified",
                    GeoopApplication.instance(),
                    null)
            return Utils.getDateFromRFC1123DateString(lastModifiedDateUTC)
        }

    /**
     * Feeds getAllEventsParameters, where a null result removes the timestamp bound from the
     * second OR group.
     */
    private val eventsLastModifiedDate: Date?
        get() {
            val lastModifiedStr = Preferences.getString(
                    "events_last_modified",
                    GeoopApplication.instance(),
                    null)
            return Utils.getDateFromRFC1123DateString(lastModifiedStr)
        }

    /**
     * The key "status_last_modified" is singular, unlike the other four preference keys read in
     * this class.
     */
    private val statusesLastModifiedDate: Date?
        get() {

            val lastModifiedDateStr = Preferences.getString(
                    "status_last_modified",
                    GeoopApplication.instance(),
                    null)
            return Utils.getDateFromRFC1123DateString(lastModifiedDateStr)
        }

    /**
     * Read afresh by getUsers on each subscription, like the other cut-off properties.
     */
    private val userLastModifiedDate: Date?
        get() {
            val lastModifiedDateStr = Preferences.getString(
                    "users_last_modified",
                    GeoopApplication.instance(),
                    null)
            return Utils.getDateFromRFC1123DateString(lastModifiedDateStr)
        }

    /**
     * Generic in T so that all five callbacks, each with its own observer type, share one error
     * path. Both branches end in observer.onError. Any exception thrown while parsing propagates
     * to the try in the calling callback, which reports it through onError.
     */
    internal fun <T> handleApiResponseError(
            errorResponse: String?,
            observer: SingleObserver<in T>) {
        val errorBody = JsonHelper.fromString(errorResponse, ErrorResponse::class.java)
        if (errorBody != null) {
            val error = errorBody.getError()
            // If the body parses but holds no error object, the exception is created with a null
            // message.
            observer.onError(ApiErrorException(error?.message))
        } else {
            // Reached when the error body cannot be turned into an ErrorResponse. It gives the
            // same generic message as a successful response that arrives with no body.
            observer.onError(ApiErrorException("Server error."))
        }
    }

    /**
     * Read by getVisits, where a null result switches the visit query from the modified filter to
     * deleted = false.
     */
    private val visitsLastModifiedDate: Date?
        get() {
            val lastModifiedDateStr = Preferences.getString(
                    "visits_last_modified",
                    GeoopApplication.instance(),
                    null)
            return Utils.getDateFromRFC1123DateString(lastModifiedDateStr)
        }
}
