/*
 * Sends a note to the server as a multipart form, with the work deferred until the Single built
 * here is subscribed. On subscription it reads the logged-in user and builds an XML "postapi"
 * payload from the escaped credentials, the op mode and the note's own request text. If the note's
 * media points to an existing local file, it attaches that file too. The Retrofit call is enqueued
 * asynchronously and its outcome is mapped onto the observer: a successful non-null body goes to
 * onSuccess, and anything else goes to onError. Disposing the subscription cancels the call.
 */
package com.jalvatra.geoopmobee.notes.edit

import com.jalvatra.geoop.api.Note
import com.jalvatra.geoopmobee.application.GeoopSession
import com.jalvatra.geoopmobee.utils.Utils
import com.jalvatra.retrofit2.forms.response.ErrorResponse
import com.jalvatra.retrofit2.geopay.GeoPayApiService
import com.jalvatra.retrofit2.mfa.response.ApiErrorException
import com.jalvatra.retrofit2.utils.JsonHelper
import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposables
import java.io.File
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

class NoteEditRepositoryContractImpl : NoteEditRepositoryContract {

    override fun sendNote(
        note: Note,
        mode: String,
        syncStatus: Int
    ): Single<ResponseBody> {
        return Utils.createSingle(object : Single<ResponseBody>() {
            override fun subscribeActual(observer: SingleObserver<in ResponseBody>) {
                // The user is read at subscription time, so each subscription sends whatever
                // credentials the session holds at that moment.
                val loggedUser = GeoopSession.getInstance().loggedUser
                note.let {
                    val xmlFormString = it.toRequestString(syncStatus)
                    // Only the username and password pass through escapeXml; mode and the note's
                    // request string are inserted as they are, so they must already be valid XML
                    // text.
                    val payload = "<postapi>" +
                            "<username>${escapeXml(loggedUser.username)}</username>" +
                            "<password>${escapeXml(loggedUser.password)}</password>" +
                            "<op>$mode</op>" +
                            xmlFormString +
                            "</postapi>"
                    // The password is masked so it never reaches the log
                    Timber.e("request <postapi><username>${loggedUser.username}</username><password>***</password><op>$mode</op>$xmlFormString</postapi>")
                    // The whole XML document travels as the form field "content", separate from
                    // the optional "media" part.
                    val requestPayload = MultipartBody.Part.createFormData("content", payload)
                    // This stays null unless a usable local file is found, and the null part is
                    // passed on to sendNote as it is.
                    var requestPhoto: MultipartBody.Part? = null
                    it.media?.let {
                        if (it.isNotEmpty()) {
                            // Only media strings starting with "file" are attached; any other
                            // non-empty value is ignored and the note is sent without media.
                            if (it.startsWith("file")) {
                                val path = it.removePrefix("file:/")
                                val file = File(path)
                                // A missing file is not an error; the note is still sent, just
                                // without the media part.
                                if (file.exists()) {
                                    val requestFile = file.asRequestBody()
                                    // MultipartBody.Part is used to send also the actual file name
                                    requestPhoto =
                                            MultipartBody.Part.createFormData(
                                                "media",
                                                file.name,
                                                requestFile
                                            )
                                }
                            }
                        }
                    }
                    val api = GeoPayApiService.IEndPoints()
                    val call = api.sendNote(requestPayload, requestPhoto)
                    // onSubscribe is called before enqueue so the observer holds a disposable that
                    // cancels the in-flight call.
                    observer.onSubscribe(Disposables.fromAction { call.cancel() })
                    call.enqueue(object : Callback<ResponseBody> {
                        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                            // Cancelling the call reports through onFailure, so the error is
                            // suppressed then and a disposed observer gets no signal.
                            if (!call.isCanceled) observer.onError(t)
                        }

                        override fun onResponse(
                            call: Call<ResponseBody>, formResponse: Response<ResponseBody>
                        ) {
                            try {
                                if (formResponse.isSuccessful) {
                                    // A 2xx response with no body is still reported as an error
                                    // instead of a success.
                                    formResponse.body()?.let {
                                        observer.onSuccess(it)
                                    } ?: observer.onError(NullPointerException("Response body is null"))
                                } else {
                                    // For a non-2xx status the error body is read as text and
                                    // parsed as a JSON error description.
                                    handleApiResponseError<ResponseBody>(
                                        formResponse.errorBody()?.string(), observer
                                    )
                                }
                            } catch (e: Exception) {
                                // Covers exceptions thrown while reading or parsing the error
                                // body, so the observer always gets a terminal signal.
                                observer.onError(e)
                            }
                        }
                    })
                }
            }
        })
    }

    /**
     * "&" must be replaced first, or the "&" in the entities added later would be escaped again:
     * "a<b&c" becomes "a&lt;b&amp;c". A null value becomes the text "null".
     */
    private fun escapeXml(value: Any?): String =
        value.toString()
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&apos;")

    /**
     * If the text parses to an ErrorResponse, its nested message, which may be null, becomes the
     * exception message; when parsing yields null, the generic "Server error." is used.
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
