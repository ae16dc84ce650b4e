/*
 * Fetches rates with the logged-in user's credentials through an asynchronous Retrofit call,
 * deferred until the Single built here is subscribed. A successful response with a body goes to
 * onSuccess. A network failure is passed on unchanged. A missing body or a non-2xx status becomes
 * an ApiErrorException, and any exception raised while handling the response goes to onError.
 */
package com.jalvatra.geoopmobee.notes.ratepicker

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

class RatePickerRepositoryContractImpl : RatePickerDialogRepositoryContract {

    override fun getRates(): Single<ResponseBody> {
        return Utils.createSingle(object : Single<ResponseBody>() {
            override fun subscribeActual(observer: SingleObserver<in ResponseBody>) {
                // The credentials are read at subscription time and passed to getRates as plain
                // arguments.
                val loggedUser = GeoopSession.getInstance().loggedUser
                val api = GeoPayApiService.IEndPoints()
                val call = api.getRates(
                        loggedUser.username, loggedUser.password)
                call.enqueue(object : Callback<ResponseBody> {

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        observer.onError(t)
                    }

                    override fun onResponse(call: Call<ResponseBody>, formResponse: Response<ResponseBody>) {
                        try {
                            if (formResponse.isSuccessful) {
                                // Unlike the note sender, a 2xx response with a null body is
                                // reported as the generic "Server error." ApiErrorException.
                                formResponse.body()?.let {
                                    observer.onSuccess(it)
                                } ?: observer.onError(ApiErrorException("Server error."))
                            } else {
                                // A non-2xx status reads the error body as text and parses it as a
                                // JSON error description.
                                handleApiResponseError<ResponseBody>(
                                        formResponse.errorBody()?.string(), observer)
                            }
                        } catch (e: Exception) {
                            // Catches exceptions thrown while reading or parsing the error body,
                            // so they still reach the observer.
                            observer.onError(e)
                        }
                    }
                })
            }
        })
    }

    /**
     * Uses the parsed error's nested message, which may be null; when parsing yields null it falls
     * back to "Server error.".
     */
    internal fun <T> handleApiResponseError(
        errorResponse: String?,
        observer: SingleObserver<in T>
    ) {

        val errorResp = JsonHelper.fromString(errorResponse, ErrorResponse::class.java)
        errorResp?.let {
            observer.onError(ApiErrorException(it.error?.message))
        } ?: observer.onError(ApiErrorException("Server error."))
    }
}
