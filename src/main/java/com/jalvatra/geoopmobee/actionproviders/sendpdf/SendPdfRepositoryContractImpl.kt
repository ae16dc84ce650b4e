/*
 * Wraps a callback-style Retrofit request for a generated document in a Single whose
 * subscribeActual starts the request. The logged-in user's name and password and the instructions'
 * action, job id and type go into the call. A successful reply passes its body to the observer. An
 * unsuccessful reply is read as a JSON error and passed on as an ApiErrorException. Network
 * failures and exceptions thrown while handling the reply also reach the observer as errors.
 */
package com.jalvatra.geoopmobee.actionproviders.sendpdf

import com.jalvatra.geoopmobee.api.v2.models.CreateDocumentInstructions
import com.jalvatra.geoopmobee.application.GeoopSession
import com.jalvatra.geoopmobee.utils.Utils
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

class SendPdfRepositoryContractImpl : SendPdfRepositoryContract {
    override fun sendPdf(createDocumentInstructions: CreateDocumentInstructions): Single<ResponseBody> = Utils.createSingle(object : Single<ResponseBody>() {
        override fun subscribeActual(observer: SingleObserver<in ResponseBody>) {
            // The user is read at subscribe time, so each subscription uses the session current at
            // that moment.
            val user = GeoopSession.getInstance().getLoggedUser()
            GeoPayApiService
                    .IEndPoints()
                    .createDownloadNote(createDocumentInstructions.getAction(),
                            createDocumentInstructions.getJobId().toString(),
                            user.getPassword(),
                            createDocumentInstructions.getType(),
                            user.username,
                            "generate")
                    .enqueue(object : Callback<ResponseBody> {
                        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                            observer.onError(t)
                        }

                        override fun onResponse(call: Call<ResponseBody>, formResponse: Response<ResponseBody>) {
                            try {
                                // isSuccessful covers only HTTP status codes 200 to 299.
                                // Application-level failures inside a 2xx XML body are left to the
                                // presenter's success check.
                                if (formResponse.isSuccessful) {
                                    formResponse.body()?.let {
                                        observer.onSuccess(it)
                                    }
                                } else {
                                    // Reading errorBody can throw, and that exception is caught
                                    // below and passed to onError.
                                    handleApiResponseError<ResponseBody>(formResponse.errorBody()?.string(), observer)
                                }
                            } catch (e: Exception) {
                                // Exceptions from reading or parsing the reply go to the observer
                                // instead of escaping the Retrofit callback.
                                observer.onError(e)
                            }
                        }
                    })
        }
    })

    /**
     * If the JSON parses, its error message becomes the exception text, which is null when the
     * error field is missing. If it yields null, the fixed text "Server error." is used.
     */
    private fun <T> handleApiResponseError(errorResponse: String?, observer: SingleObserver<in T>) {
        val response = JsonHelper.fromString<ErrorResponse>(errorResponse, ErrorResponse::class.java)
        response?.let {
            observer.onError(ApiErrorException(it.error?.message))
        } ?: observer.onError(ApiErrorException("Server error."))
    }
}
