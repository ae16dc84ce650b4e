/*
 * Wraps job-related network calls in RxJava Singles: loading a job with its related records,
 * loading its notes and charges, loading its visits, and sending an edited job as a PATCH. Each
 * method builds a Single whose subscribeActual enqueues an asynchronous Retrofit call and routes
 * the callback to the observer. A non-null body goes to onSuccess, and a null body becomes an
 * ApiErrorException. A non-2xx status is handed to handleApiResponseError, and transport failures
 * or exceptions thrown while handling the response go to onError. Every Single is passed through
 * Utils.createSingle before it is returned.
 */
package com.jalvatra.geoopmobee.jobs.details

import com.fasterxml.jackson.databind.ObjectMapper
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.newrelic.agent.android.instrumentation.GsonInstrumentation
import com.jalvatra.geoopmobee.api.v2.models.Job
import com.jalvatra.geoopmobee.api.v2.request.JobRequest
import com.jalvatra.geoopmobee.api.v2.request.VisitRequest
import com.jalvatra.geoopmobee.api.v2.response.JobResponse
import com.jalvatra.geoopmobee.api.v2.response.VisitResponse
import com.jalvatra.geoopmobee.application.GeoopSession
import com.jalvatra.geoopmobee.utils.Utils
import com.jalvatra.retrofit2.ApiService
import com.jalvatra.retrofit2.forms.response.ErrorResponse
import com.jalvatra.retrofit2.geopay.GeoPayApiService
import com.jalvatra.retrofit2.mfa.response.ApiErrorException
import com.jalvatra.retrofit2.utils.JsonHelper
import io.reactivex.Single
import io.reactivex.SingleObserver
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class JobDetailsRepositoryContractImpl : JobDetailsRepositoryContract {

    /**
     * Parses the raw error body into ErrorResponse and reports its nested error message. If
     * parsing yields null, a generic "Server error." exception is sent instead. When the parsed
     * response has no error object, the exception carries a null message.
     */
    private fun <T> handleApiResponseError(errorResponse: String?, observer: SingleObserver<in T>) {
        val response = JsonHelper.fromString<ErrorResponse?>(errorResponse, ErrorResponse::class.java)
        if (response != null) {
            observer.onError(ApiErrorException(response.error?.message))
        } else {
            observer.onError(ApiErrorException("Server error."))
        }
    }

    override fun getJobDetails(jobId: Long): Single<JobResponse> {
        return Utils.createSingle(object : Single<JobResponse>() {

            override fun subscribeActual(observer: SingleObserver<in JobResponse>) {
                // The first string lists the related objects to include: visits with their user,
                // client, billing client, account and status. The second filters to the requested
                // job, for example "id = 42" when jobId is 42.
                ApiService.IEndPoints(ApiService.Method.GET).jobDetails("*,visits[*,user],client[*],billingClient[*],account[],status[]", "id = $jobId")
                        .enqueue(object : Callback<JobResponse?> {
                            override fun onResponse(call: Call<JobResponse?>, response: Response<JobResponse?>) {
                                try {
                                    if (response.isSuccessful) {
                                        // The elvis branch runs only when body() is null, so a 2xx
                                        // response with no body is still reported as an error.
                                        response.body()?.let { observer.onSuccess(it) } ?: observer.onError(ApiErrorException("Server error."))
                                    } else {
                                        // Reading errorBody().string() consumes the stream, and an
                                        // IOException from it is caught below and forwarded.
                                        handleApiResponseError(response.errorBody()?.string(), observer)
                                    }
                                } catch (exp: Exception) {
                                    exp.printStackTrace()
                                    // Exceptions raised while reading or parsing the response,
                                    // including any from handleApiResponseError, are sent to the
                                    // observer instead of escaping the Retrofit callback.
                                    observer.onError(exp)
                                }
                            }

                            override fun onFailure(call: Call<JobResponse?>, t: Throwable) {
                                t.printStackTrace()
                                observer.onError(t)
                            }
                        })
            }
        })
    }

    /**
     * Emits the raw ResponseBody without parsing it, so the subscriber is responsible for reading
     * and closing it.
     */
    override fun getNotesOfJobById(jobId: Long): Single<ResponseBody> {
        return Utils.createSingle(object : Single<ResponseBody>() {
            override fun subscribeActual(observer: SingleObserver<in ResponseBody>) {

                run {
                    // Reads the current session's logged user, whose password and username are
                    // passed as arguments to the notes-and-charges call.
                    val session = GeoopSession.getInstance()
                    val user = session.loggedUser
                    val endPoint = GeoPayApiService.IEndPoints().getChargesAndNotes(jobId.toString(), user.password, user.username)
                    endPoint.enqueue(object : Callback<ResponseBody?> {
                        override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                            t.printStackTrace()
                            observer.onError(t)
                        }

                        override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                            try {
                                if (response.isSuccessful) {
                                    response.body()?.let {
                                        observer.onSuccess(it)
                                    } ?: observer.onError(ApiErrorException("Server error."))
                                } else {
                                    handleApiResponseError(response.errorBody()?.string(), observer)
                                }
                            } catch (exp: Exception) {
                                exp.printStackTrace()
                                observer.onError(exp)
                            }
                        }
                    })
                }
            }
        })
    }

    override fun getVisitsOfJobById(jobId: Long): Single<VisitResponse> {
        return Utils.createSingle(object : Single<VisitResponse>() {
            override fun subscribeActual(observer: SingleObserver<in VisitResponse>) {

                // jobId is sent as a string, together with the field list that
                // VisitRequest.getDefaultFields supplies.
                ApiService.IEndPoints(ApiService.Method.GET).getVisits(jobId.toString(), VisitRequest.getDefaultFields()).enqueue(object : Callback<VisitResponse> {
                    override fun onFailure(call: Call<VisitResponse>, t: Throwable) {
                        t.printStackTrace()
                        observer.onError(t)
                    }

                    override fun onResponse(call: Call<VisitResponse>, response: Response<VisitResponse>) {
                        try {
                            if (response.isSuccessful) {
                                response.body()?.let { observer.onSuccess(it) } ?: observer.onError(ApiErrorException("Server error."))
                            } else {
                                handleApiResponseError(response.errorBody()?.string(), observer)
                            }
                        } catch (exp: Exception) {
                            exp.printStackTrace()
                            observer.onError(exp)
                        }
                    }


                })
            }
        })
    }

    override fun updateJobForm(job: Job): Single<JobResponse> {
        return Utils.createSingle(object : Single<JobResponse>() {
            override fun subscribeActual(observer: SingleObserver<in JobResponse>) {
                // Serializes the job with Jackson and parses the result as a Gson object. It then
                // removes the created, endTime, metadata, modified, startTime, creatorId and
                // visits properties so they are not part of the PATCH body.
                val mapper = ObjectMapper()
                val gsonJsonNode = mapper.writeValueAsString(job)
                val gson = JsonParser().parse(gsonJsonNode).asJsonObject
                gson.remove("created")
                gson.remove("endTime")
                gson.remove("metadata")
                gson.remove("modified")
                gson.remove("startTime")
                gson.remove("creatorId")
                gson.remove("visits")
                // Rebuilds a Job from the trimmed JSON through the New Relic Gson wrapper, so the
                // rebuilt object lacks the removed properties.
                val parsedJob = GsonInstrumentation.fromJson(Gson(), gson.toString(), Job::class.java)
                // Copies jobReference straight from the original job and overrides whatever came
                // through the JSON round trip. A null reference in the original stays null.
                parsedJob.jobReference = if (job.jobReference != null) job.jobReference else null
                ApiService.IEndPoints(ApiService.Method.PATCH).editJob(JobRequest(parsedJob)).enqueue(object : Callback<JobResponse> {
                    // Unlike the other methods, this one forwards failures without printing the
                    // stack trace first.
                    override fun onFailure(call: Call<JobResponse>, t: Throwable) {
                        observer.onError(t)
                    }

                    override fun onResponse(call: Call<JobResponse>, response: Response<JobResponse>) {
                        try {
                            if (response.isSuccessful) {
                                response.body()?.let { observer.onSuccess(it) } ?: observer.onError(ApiErrorException("Server error."))
                            } else {
                                // The type argument is given explicitly so the shared error
                                // handler binds to this observer's JobResponse type.
                                handleApiResponseError<JobResponse>(response.errorBody()?.string(), observer)
                            }
                        } catch (exp: java.lang.Exception) {
                            observer.onError(exp)
                        }
                    }
                })
            }
        })
    }
}
