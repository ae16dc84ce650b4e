/*
 * Wraps the asynchronous feature-toggles GET request in an RxJava Single. A successful response
 * with a body succeeds. An empty body, a failed status, or an exception while reading the response
 * becomes an error. Network failures are passed on unchanged. Error bodies are parsed into an API
 * error message when possible.
 */
package com.jalvatra.geoopmobee.jobs.invite

import com.jalvatra.geoopmobee.utils.Utils
import com.jalvatra.retrofit2.ApiService
import com.jalvatra.retrofit2.forms.response.ErrorResponse
import com.jalvatra.retrofit2.mfa.response.ApiErrorException
import com.jalvatra.retrofit2.utils.JsonHelper
import io.reactivex.Single
import io.reactivex.SingleObserver
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class InviteUserRepositoryContractImpl : InviteUserRepositoryContract {

    /**
     * Parses the error body JSON. If parsing yields null, the error becomes a generic server
     * error; otherwise it carries the parsed message, which may itself be null.
     */
    private fun <T> handleApiResponseError(errorResponse: String?, emitter: SingleObserver<in T>) {
        val errors = JsonHelper.fromString(errorResponse, ErrorResponse::class.java)
        if (errors != null) {
            emitter.onError(ApiErrorException(errors.error?.message))
        } else {
            emitter.onError(ApiErrorException("Server error."))
        }
    }

    override fun getFeatureToggles():Single<FeatureToggleResponse> {
        return Utils.createSingle(object : Single<FeatureToggleResponse>() {
            // Runs once per subscription, so each subscriber issues its own request, and the
            // callback completes the emitter later.
            override fun subscribeActual(emitter: SingleObserver<in FeatureToggleResponse>) {
                ApiService.IEndPoints(ApiService.Method.GET).getFeatureToggles()
                    .enqueue(object : Callback<FeatureToggleResponse> {
                        override fun onResponse(
                            call: Call<FeatureToggleResponse>,
                            response: Response<FeatureToggleResponse>
                        ) {
                            try {
                                if (response.isSuccessful) {
                                    response.body()?.let { emitter.onSuccess(it) }
                                        ?: emitter.onError(ApiErrorException("Server error."))
                                } else {
                                    // Reading the error body can throw, and the surrounding catch
                                    // reports that as an error.
                                    val errorResponse = response.errorBody()?.string()
                                    handleApiResponseError(errorResponse, emitter)
                                }
                            } catch (ex: Exception) {
                                emitter.onError(ex)
                            }
                        }

                        // Transport failures, such as no connection or a cancelled call, reach the
                        // subscriber as the original throwable.
                        override fun onFailure(call: Call<FeatureToggleResponse>, t: Throwable) {
                            emitter.onError(t)
                        }
                    })
            }
        })
    }
}
