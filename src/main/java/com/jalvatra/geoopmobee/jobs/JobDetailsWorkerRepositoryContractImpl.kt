/*
 * Implements the job-details repository by wrapping each Retrofit call in a Single whose work
 * starts only when it is subscribed. Each subscribeActual builds a request object from the model
 * and enqueues the call asynchronously. It then routes the outcome to the observer: a successful
 * response with a body goes to onSuccess, while transport failures and exceptions thrown during
 * handling go to onError. A non-2xx response has its error body turned into an ApiErrorException
 * by handleApiResponseError. addVisit also hands the observer a disposable that cancels the
 * in-flight call.
 */
package com.jalvatra.geoopmobee.jobs

import com.jalvatra.geoopmobee.api.v2.models.Job
import com.jalvatra.geoopmobee.api.v2.models.Visit
import com.jalvatra.geoopmobee.api.v2.request.JobRequest
import com.jalvatra.geoopmobee.api.v2.request.VisitRequest
import com.jalvatra.geoopmobee.api.v2.response.JobResponse
import com.jalvatra.geoopmobee.api.v2.response.VisitResponse
import com.jalvatra.geoopmobee.utils.Utils
import com.jalvatra.retrofit2.ApiService
import com.jalvatra.retrofit2.forms.response.ErrorResponse
import com.jalvatra.retrofit2.mfa.response.ApiErrorException
import com.jalvatra.retrofit2.utils.JsonHelper

import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposables

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class JobDetailsWorkerRepositoryContractImpl : JobDetailsWorkerRepositoryContract {

    /**
     * Parses the raw error body into ErrorResponse and always ends the observer with onError. If
     * parsing yields an object, its nested error message becomes the exception text; that text is
     * null when the error field is absent. Otherwise the generic "Server error." text is used.
     */
    private fun <T> handleApiResponseError(errorResponse: String?, observer: SingleObserver<in T>) {

        val response = JsonHelper.fromString(errorResponse, ErrorResponse::class.java)

        if (response != null) {
            val error = response.error
            observer.onError(ApiErrorException(error?.message))
        } else {
            observer.onError(ApiErrorException("Server error."))
        }
    }

    override fun addVisit(visit: Visit): Single<VisitResponse> {
        return Utils.createSingle(object : Single<VisitResponse>() {
            // The VisitRequest is built and the call issued here, on subscription, not when
            // addVisit is invoked.
            override fun subscribeActual(observer: SingleObserver<in VisitResponse>) {

                val visitRequest = VisitRequest(visit)

                val apiResponse: Call<VisitResponse> = ApiService.IEndPoints(ApiService.Method.POST).createVisit(visitRequest)
                // Calling onSubscribe before enqueue gives the observer its disposable ahead of
                // any callback, so disposing the subscription cancels the HTTP call.
                observer.onSubscribe(Disposables.fromAction { apiResponse.cancel() })
                apiResponse.enqueue(object : Callback<VisitResponse> {
                    override fun onFailure(call: Call<VisitResponse>, t: Throwable) {
                        t.printStackTrace()
                        observer.onError(t)
                    }

                    override fun onResponse(call: Call<VisitResponse>, response: Response<VisitResponse>) {
                        try {
                            if (response.isSuccessful) {
                                // In this method a 2xx response with no body is reported as an
                                // ApiErrorException rather than ignored.
                                response.body()?.let { body ->
                                    observer.onSuccess(body)
                                } ?: observer.onError(ApiErrorException("Server error."))
                            } else {
                                // errorBody().string() reads the body stream and can throw
                                // IOException, which the surrounding catch forwards to onError; a
                                // missing error body passes null to the parser.
                                val error = response.errorBody()?.string()
                                handleApiResponseError(error, observer)
                            }
                        } catch (exception: Exception) {
                            exception.printStackTrace()
                            observer.onError(exception)
                        }
                    }
                })
            }
        })
    }

    override fun createJob(job: Job): Single<JobResponse> {
        return Utils.createSingle(object : Single<JobResponse>() {
            override fun subscribeActual(observer: SingleObserver<in JobResponse>) {
                // onBeforeInsert runs on subscription, before the request is built, so whatever it
                // changes on the job is part of what gets sent.
                job.onBeforeInsert()

                // Geo Code Address
                Utils.tryGeoCodeAddress(job.address)

                // Built after onBeforeInsert and the geocoding attempt, so any values those steps
                // set on the job reach the JobRequest payload.
                val apiResponse: Call<JobResponse> = ApiService.IEndPoints(ApiService.Method.POST).createJob(JobRequest(job))
                apiResponse.enqueue(object : Callback<JobResponse> {
                    override fun onFailure(call: Call<JobResponse>, t: Throwable) {
                        t.printStackTrace()
                        observer.onError(t)
                    }

                    override fun onResponse(call: Call<JobResponse>, response: Response<JobResponse>) {
                        try {
                            if (response.isSuccessful) {
                                response.body()?.let { body ->
                                    observer.onSuccess(body)
                                }
                            } else {
                                // Non-2xx responses share the same error parsing as addVisit,
                                // ending in an ApiErrorException.
                                val error = response.errorBody()?.string()
                                handleApiResponseError(error, observer)
                            }
                        } catch (exception: Exception) {
                            exception.printStackTrace()
                            observer.onError(exception)
                        }
                    }
                })
            }
        })
    }

    override fun editVisit(visit: Visit): Single<VisitResponse> {
        return Utils.createSingle(object : Single<VisitResponse>() {
            override fun subscribeActual(observer: SingleObserver<in VisitResponse>) {

                // Sends the visit as a PATCH, passing VisitRequest's default field set alongside
                // the request body.
                val apiResponse: Call<VisitResponse> = ApiService.IEndPoints(ApiService.Method.PATCH).editVisit(VisitRequest.getDefaultFields(), VisitRequest(visit))
                apiResponse.enqueue(object : Callback<VisitResponse> {
                    override fun onFailure(call: Call<VisitResponse>, t: Throwable) {
                        t.printStackTrace()
                        observer.onError(t)
                    }

                    override fun onResponse(call: Call<VisitResponse>, response: Response<VisitResponse>) {
                        try {
                            if (response.isSuccessful) {
                                response.body()?.let { body ->
                                    observer.onSuccess(body)
                                }
                            } else {
                                // Error bodies go through the same parsing as the other methods; a
                                // read failure is caught below and forwarded to onError.
                                val error = response.errorBody()?.string()
                                handleApiResponseError(error, observer)
                            }
                        } catch (exception: Exception) {
                            exception.printStackTrace()
                            observer.onError(exception)
                        }
                    }
                })
            }
        })
    }


}
