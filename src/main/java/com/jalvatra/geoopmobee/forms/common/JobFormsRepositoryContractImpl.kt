/*
 * Wraps the job-forms HTTP calls in RxJava Singles so callers get either one parsed payload or one
 * error. Each method except getJobFormDetails builds a request object from its arguments and
 * enqueues a Retrofit call inside subscribeActual. The callback then sorts the reply into one of
 * three outcomes: a 2xx reply with a non-null payload succeeds, a 2xx reply with a missing payload
 * fails, and a non-2xx reply is routed through handleApiResponseError. Transport failures and any
 * exception thrown while reading the reply reach the observer's onError.
 */
package com.jalvatra.geoopmobee.forms.common

import com.jalvatra.geoopmobee.application.GeoopSession
import com.jalvatra.geoopmobee.utils.Utils
import com.jalvatra.retrofit2.MainApiService
import com.jalvatra.retrofit2.common.Response
import com.jalvatra.retrofit2.forms.request.BuildJobForm
import com.jalvatra.retrofit2.forms.request.DeleteJobForm
import com.jalvatra.retrofit2.forms.request.GetFormsTemplates
import com.jalvatra.retrofit2.forms.request.GetJobForms
import com.jalvatra.retrofit2.forms.response.BuildJobFormResponse
import com.jalvatra.retrofit2.forms.response.DeleteJobFormResponse
import com.jalvatra.retrofit2.forms.response.ErrorResponse
import com.jalvatra.geoopmobee.forms.common.JobFormsTemplate
import com.jalvatra.retrofit2.forms.response.JobForm
import com.jalvatra.retrofit2.geopay.GeoPayApiService
import com.jalvatra.retrofit2.mfa.response.ApiErrorException
import com.jalvatra.retrofit2.utils.JsonHelper
import io.reactivex.Single
import io.reactivex.SingleObserver
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback

/**
 * Has no fields, so instances share no state, and every request is built fresh from method
 * arguments or the session.
 */
class JobFormsRepositoryContractImpl : JobFormsRepositoryContract {

    /**
     * Shared by every non-2xx branch. It is generic so a single helper can fail observers of any
     * payload type.
     */
    fun <T> handleApiResponseError(errorResponse: String?, observer: SingleObserver<in T>) {
        // Parses the raw error text into an ErrorResponse; the outcome depends only on whether
        // JsonHelper returns an object.
        val err = JsonHelper.fromString(errorResponse, ErrorResponse::class.java)
        // A parsed object whose error or message is null still takes this branch, so the exception
        // can carry a null message rather than the fallback text.
        if (err != null) {
            observer.onError(ApiErrorException(err.error?.message))
        } else {
            // Reached whenever JsonHelper yields null, giving callers a fixed message instead of
            // the unparsed body.
            observer.onError(ApiErrorException("Server error."))
        }
    }

    /**
     * Posts viewType in a GetFormsTemplates request and emits the template list taken from the
     * envelope's data field.
     */
    override fun getJobFormsSelection(viewType: String): Single<List<JobFormsTemplate>> {
        return Utils.createSingle(object : Single<List<JobFormsTemplate>>() {
            // Runs once per subscription to this Single object, so each subscription sends its own
            // POST.
            override fun subscribeActual(observer: SingleObserver<in List<JobFormsTemplate>>) {
                val getFormsTemplates = GetFormsTemplates()
                getFormsTemplates.viewType = viewType
                MainApiService.IEndPoints(MainApiService.Method.POST)
                    .getFormsTemplates(getFormsTemplates).enqueue(object : Callback<Response<List<JobFormsTemplate>>> {
                        override fun onResponse(
                            call: Call<Response<List<JobFormsTemplate>>>,
                            response: retrofit2.Response<Response<List<JobFormsTemplate>>>
                        ) {
                            try {
                                // isSuccessful covers HTTP 200 to 299. For example, a 204 with no
                                // body passes this check but reaches the null-body branch below.
                                if (response.isSuccessful) {
                                    val r = response.body()
                                    if (r != null) {
                                        val data = r.data
                                        // A parseable envelope whose data is null is still
                                        // reported as an error, so onSuccess never receives null.
                                        if (data != null) {
                                            observer.onSuccess(data)
                                        } else {
                                            observer.onError(ApiErrorException("Server error."))
                                        }
                                    } else {
                                        observer.onError(ApiErrorException("Server error."))
                                    }
                                } else {
                                    // Reading the error body with string() consumes it and can
                                    // throw an IOException, which the surrounding catch forwards
                                    // to onError.
                                    val errorResponse = response.errorBody()?.string()
                                    handleApiResponseError(errorResponse, observer)
                                }

                            } catch (ex: Exception) {
                                // Catches anything thrown while unpacking the reply, so a failure
                                // inside the callback becomes an error signal instead of escaping
                                // the callback.
                                observer.onError(ex)
                            }
                        }

                        // Called for network or conversion failures where no HTTP reply was
                        // produced; the Throwable is passed on unchanged.
                        override fun onFailure(call: Call<Response<List<JobFormsTemplate>>>, t: Throwable) {
                            observer.onError(t)
                        }
                    })
            }

        })
    }

    /**
     * Emits an empty list at once and contacts no server, so subscribers always receive zero
     * templates.
     */
    override fun getJobFormDetails(): Single<List<JobFormsTemplate>> {
        return Single.just(ArrayList<JobFormsTemplate>())
    }

    /**
     * Sends the job and template ids as a BuildJobForm POST and emits the BuildJobFormResponse
     * unwrapped from the envelope's data field.
     */
    override fun buildJobForm(jobId: String, templateId: String): Single<BuildJobFormResponse> {
        return Utils.createSingle(object : Single<BuildJobFormResponse>() {
            override fun subscribeActual(observer: SingleObserver<in BuildJobFormResponse>) {
                val data = BuildJobForm()
                data.jobId = jobId
                data.templateId = templateId
                // The envelope is unpacked exactly as in getJobFormsSelection: null body or null
                // data becomes a "Server error." exception.
                MainApiService.IEndPoints(MainApiService.Method.POST).buildJobForm(data).enqueue(object : Callback<Response<BuildJobFormResponse>> {
                    override fun onResponse(
                        call: Call<Response<BuildJobFormResponse>>,
                        response: retrofit2.Response<Response<BuildJobFormResponse>>
                    ) {
                        try {
                            if (response.isSuccessful) {
                                val r = response.body()
                                if (r != null) {
                                    val data = r.data
                                    if (data != null) {
                                        observer.onSuccess(data)
                                    } else {
                                        observer.onError(ApiErrorException("Server error."))
                                    }
                                } else {
                                    observer.onError(ApiErrorException("Server error."))
                                }
                            } else {
                                val errorResponse = response.errorBody()?.string()
                                handleApiResponseError(errorResponse, observer)
                            }

                        } catch (ex: Exception) {
                            observer.onError(ex)
                        }
                    }

                    override fun onFailure(call: Call<Response<BuildJobFormResponse>>, t: Throwable) {
                        observer.onError(t)
                    }
                })
            }

        })
    }

    /**
     * The single argument is placed in the request's id field, and the DeleteJobFormResponse is
     * emitted from the envelope's data field.
     */
    override fun deleteJobForm(templateId: String): Single<DeleteJobFormResponse> {
        return Utils.createSingle(object : Single<DeleteJobFormResponse>() {
            override fun subscribeActual(observer: SingleObserver<in DeleteJobFormResponse>) {
                val data = DeleteJobForm()
                // Whatever string the caller passes is what the server receives as the id.
                data.id = templateId
                MainApiService.IEndPoints(MainApiService.Method.POST).deleteJobForm(data).enqueue(object : Callback<Response<DeleteJobFormResponse>> {
                    override fun onResponse(
                        call: Call<Response<DeleteJobFormResponse>>,
                        response: retrofit2.Response<Response<DeleteJobFormResponse>>
                    ) {
                        try {
                            if (response.isSuccessful) {
                                val r = response.body()
                                if (r != null) {
                                    val data = r.data
                                    if (data != null) {
                                        observer.onSuccess(data)
                                    } else {
                                        observer.onError(ApiErrorException("Server error."))
                                    }
                                } else {
                                    observer.onError(ApiErrorException("Server error."))
                                }
                            } else {
                                val errorResponse = response.errorBody()?.string()
                                handleApiResponseError(errorResponse, observer)
                            }

                        } catch (ex: Exception) {
                            observer.onError(ex)
                        }
                    }

                    override fun onFailure(call: Call<Response<DeleteJobFormResponse>>, t: Throwable) {
                        observer.onError(t)
                    }
                })
            }

        })
    }

    /**
     * Posts jobId in a GetJobForms request and emits the list of JobForm records found in data. An
     * empty list counts as success; only a null list is an error.
     */
    override fun getJobForms(jobId: String): Single<List<JobForm>> {
        return Utils.createSingle(object : Single<List<JobForm>>() {
            override fun subscribeActual(observer: SingleObserver<in List<JobForm>>) {
                val getJobForms = GetJobForms()
                getJobForms.jobId = jobId
                MainApiService.IEndPoints(MainApiService.Method.POST).getJobForms(getJobForms).enqueue(object : Callback<Response<List<JobForm>>> {
                    override fun onResponse(
                        call: Call<Response<List<JobForm>>>,
                        response: retrofit2.Response<Response<List<JobForm>>>
                    ) {
                        try {
                            if (response.isSuccessful) {
                                val r = response.body()
                                if (r != null) {
                                    val data = r.data
                                    if (data != null) {
                                        observer.onSuccess(data)
                                    } else {
                                        observer.onError(ApiErrorException("Server error."))
                                    }
                                } else {
                                    observer.onError(ApiErrorException("Server error."))
                                }
                            } else {
                                val errorResponse = response.errorBody()?.string()
                                handleApiResponseError(errorResponse, observer)
                            }

                        } catch (ex: Exception) {
                            observer.onError(ex)
                        }
                    }

                    override fun onFailure(call: Call<Response<List<JobForm>>>, t: Throwable) {
                        observer.onError(t)
                    }
                })
            }

        })
    }

    /**
     * Fetches a template file through GeoPayApiService rather than MainApiService. It emits the
     * raw ResponseBody with no envelope, so only a null body counts as a missing payload.
     */
    override fun downloadTemplate(formId: String, jobId: String): Single<ResponseBody> {
        return Utils.createSingle(object : Single<ResponseBody>() {
            override fun subscribeActual(observer: SingleObserver<in ResponseBody>) {
                // Reads the logged-in user at subscription time, so the credentials sent are those
                // of whoever is logged in when the Single is subscribed, not when it was created.
                val user = GeoopSession.getInstance().loggedUser
                // The arguments are passed by position: the literal "create", formId, jobId, the
                // user's password, the literal "forms", then the username. Their order must match
                // the downloadTemplate declaration in GeoPayApiService.
                GeoPayApiService
                    .IEndPoints()
                    .downloadTemplate(
                        "create",
                        formId,
                        jobId,
                        user.password,
                        "forms",
                        user.username
                    )
                    .enqueue(object : Callback<ResponseBody> {
                        override fun onResponse(
                            call: Call<ResponseBody>,
                            response: retrofit2.Response<ResponseBody>
                        ) {

                            try {
                                // Unlike the other methods, a 2xx reply is not checked for a data
                                // field because the body itself is the result.
                                if (response.isSuccessful) {
                                    val r = response.body()
                                    if (r != null) {
                                        // The body is handed over unread, so by OkHttp's rules the
                                        // subscriber must consume and close it to release the
                                        // connection.
                                        observer.onSuccess(r)
                                    } else {
                                        observer.onError(ApiErrorException("Server error."))
                                    }
                                } else {
                                    // Error replies from this service go through the same
                                    // ErrorResponse parsing, so a body in another format yields
                                    // the "Server error." fallback.
                                    val errorResponse = response.errorBody()?.string()
                                    handleApiResponseError(errorResponse, observer)
                                }

                            } catch (ex: Exception) {
                                observer.onError(ex)
                            }
                        }

                        // As with the other calls, a transport failure reaches the observer as the
                        // original Throwable rather than as an ApiErrorException.
                        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                            observer.onError(t)
                        }
                    })
            }

        })
    }

}
