/*
 * Declares the HTTP calls the app makes, as Retrofit service methods. They cover JSON resources
 * for jobs, visits, clients, statuses, users and events, plus XML documents, postapi.php
 * submissions, leaves, GeoPay, forms and multi-factor authentication. A proxy comes from
 * ApiService or MainApiService, whose base URL, added header and request-body view apply to every
 * method here. Each method returns a Call that does nothing until the caller runs it with execute
 * or enqueue. Paths with a leading slash resolve from the host root, and the others resolve
 * relative to the base URL's path.
 */
package com.jalvatra.retrofit2;

import com.jalvatra.geoopmobee.api.v2.request.ClientRequest;
import com.jalvatra.geoopmobee.api.v2.request.JobRequest;
import com.jalvatra.geoopmobee.api.v2.request.VisitRequest;
import com.jalvatra.geoopmobee.api.v2.response.ClientResponse;
import com.jalvatra.geoopmobee.api.v2.response.EventResponse;
import com.jalvatra.geoopmobee.api.v2.response.JobResponse;
import com.jalvatra.geoopmobee.api.v2.response.JobWithNotesResponse;
import com.jalvatra.geoopmobee.api.v2.response.StatusResponse;
import com.jalvatra.geoopmobee.api.v2.response.UserResponse;
import com.jalvatra.geoopmobee.api.v2.response.VisitResponse;
import com.jalvatra.geoopmobee.jobs.invite.FeatureToggleResponse;
import com.jalvatra.geoopmobee.unavailability.model.pojo.DeleteRequest;
import com.jalvatra.geoopmobee.unavailability.model.pojo.DeleteResonse;
import com.jalvatra.geoopmobee.unavailability.model.pojo.EditResonse;
import com.jalvatra.geoopmobee.unavailability.model.pojo.LeaveCategoryWrapper;
import com.jalvatra.geoopmobee.unavailability.model.pojo.LeaveRequestAdd;
import com.jalvatra.geoopmobee.unavailability.model.pojo.LeaveRequestEdit;
import com.jalvatra.geoopmobee.unavailability.model.pojo.LeaveWrapper;
import com.jalvatra.retrofit2.common.Response;
import com.jalvatra.retrofit2.forms.request.BuildJobForm;
import com.jalvatra.retrofit2.forms.request.DeleteJobForm;
import com.jalvatra.retrofit2.forms.request.GetFormsTemplates;
import com.jalvatra.retrofit2.forms.request.GetJobForms;
import com.jalvatra.retrofit2.forms.response.BuildJobFormResponse;
import com.jalvatra.retrofit2.forms.response.DeleteJobFormResponse;
import com.jalvatra.geoopmobee.forms.common.JobFormsTemplate;
import com.jalvatra.retrofit2.forms.response.JobForm;
import com.jalvatra.retrofit2.geopay.GeneralResponse;
import com.jalvatra.retrofit2.geopay.GeoPayRates;
import com.jalvatra.retrofit2.geopay.ResendGeoPayRequest;
import com.jalvatra.retrofit2.mfa.request.CheckMFARequest;
import com.jalvatra.retrofit2.mfa.request.MFAEmailRequest;
import com.jalvatra.retrofit2.mfa.request.MFAEnableRequest;
import com.jalvatra.retrofit2.mfa.request.MFAMobileRequest;
import com.jalvatra.retrofit2.mfa.request.MFAOTPRequest;
import com.jalvatra.retrofit2.mfa.request.MFASaveEmailRequest;
import com.jalvatra.retrofit2.mfa.request.MFASaveMobileRequest;
import com.jalvatra.retrofit2.mfa.request.MFASwitchMethodRequest;
import com.jalvatra.retrofit2.mfa.response.CheckMFAResponse;
import com.jalvatra.retrofit2.mfa.response.MFAResponse;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface IEndPoints {
    @POST("jobs")
    Call<JobResponse> createJob(@Body JobRequest object);

    /**
     * Retrofit leaves out any query parameter passed as null, so fields, flags, page or where can
     * each be left unset; values are URL-encoded.
     */
    @GET("jobs")
    Call<JobResponse> getAllJobs(@Query("fields") String fields, @Query("flags") String flags, @Query("page") String page, @Query("where") String where);

    /**
     * The leading slash drops any path segment of the base URL. "jobs" in getAllJobs and "/jobs"
     * in jobDetails therefore reach the same URL only when the base URL has no path beyond its
     * host.
     */
    @GET("/visits")
    Call<VisitResponse> getAllVisits(@Query("fields") String fields, @Query("flags") String flags, @Query("page") String page, @Query("where") String where);

    /**
     * Returns the raw body for the caller to read. The username and password go in the query
     * string, so they form part of the request URL.
     */
    @GET("/notes.xml")
    Call<ResponseBody> getChargesAndNotes(@Query("jobid") String jobid, @Query("password") String value, @Query("username") String value1);

    @GET("jobs")
    Call<JobWithNotesResponse> getJobsWithNotes(@Query("fields") String fields, @Query("where") String where);

    @GET("/clients")
    Call<ClientResponse> getClients(@Query("fields") String fields, @Query("flags") String flags, @Query("page") String page, @Query("where") String where);

    @GET("statuses")
    Call<StatusResponse> getStatuses(@Query("flags") String flags, @Query("page") String page, @Query("where") String where);

    /**
     * Get this proxy with Method.PATCH; a proxy made with Method.POST would still send PATCH, but
     * would write the body through the POST view.
     */
    @PATCH("jobs")
    Call<JobResponse> editJob(@Body JobRequest jobRequest);

    @POST("visits")
    Call<VisitResponse> createVisit(@Body VisitRequest jobRequest);

    /**
     * fields goes into the query string, while the VisitRequest body is written as JSON through
     * the PATCH view when the proxy came from Method.PATCH.
     */
    @PATCH("visits")
    Call<VisitResponse> editVisit(@Query("fields") String fields, @Body VisitRequest jobRequest);

    @PATCH("clients")
    Call<ClientResponse> editClient(@Body ClientRequest jobRequest);

    @POST("clients")
    Call<ClientResponse> createClient(@Body ClientRequest jobRequest);

    @GET("users")
    Call<UserResponse> getUsers(@Query("fields") String fields, @Query("flags") String flags, @Query("page") String page);

    @GET("events")
    Call<EventResponse> getEvents(@Query("fields") String fields, @Query("flags") String flags, @Query("page") String page, @Query("where") String where);

    /**
     * Retrofit writes each part's Content-Disposition as form-data; name="<given name>". The quote
     * and semicolon inside this name close that name early and add a filename attribute. The
     * signature part is then sent as a file named signature.jpeg under the name media. Each
     * RequestBody keeps its own content type.
     */
    @Multipart
    @POST("postapi.php")
    Call<ResponseBody> createBarcodeReport(@Part("content") RequestBody json,
                                           @Part("media\"; filename=\"signature.jpeg\" ") RequestBody signature);

    @Multipart
    @POST("/postapi.php")
    Call<ResponseBody> sendNote(@Part MultipartBody.Part file, @Part MultipartBody.Part audio);

    @GET("geopay.xml")
    Call<GeoPayRates> getGeoPayRates(@Query("username") String value, @Query("password") String value1);

    /**
     * The same postapi.php path is also used by deleteLeave, editLeave and addLeave. Those methods
     * differ only in the body type written and the response type read.
     */
    @POST("postapi.php")
    Call<GeneralResponse> createGeoPayment(@Body ResendGeoPayRequest rate);

    /**
     * Like the other raw XML calls, it returns ResponseBody and passes username and password as
     * query parameters.
     */
    @GET("/tasks.xml")
    Call<ResponseBody> getRates(@Query("username") String value, @Query("password") String value1);

    @GET("/documents.xml")
    Call<ResponseBody> createDownloadNote(@Query("action") String action, @Query("jobid") String jobId, @Query("password") String password, @Query("type") String type, @Query("username") String username, @Query("d") String d);

    /**
     * Same document path as createDownloadNote, but adds formid and drops d; Retrofit orders the
     * query parameters as the arguments appear.
     */
    @GET("/documents.xml")
    Call<ResponseBody> downloadTemplate(@Query("action") String action, @Query("formid") String formId, @Query("jobid") String jobId, @Query("password") String password, @Query("type") String type, @Query("username") String username);

    /**
     * uri_request is sent as an ordinary query value alongside the username and password.
     */
    @GET("/xml.php/leaves")
    Call<LeaveWrapper> getLeaves(@Query("uri_request") String uri_request, @Query("username") String username, @Query("password") String password);

    @GET("/xml.php/leavecategories")
    Call<LeaveCategoryWrapper> getLeavesCategory(@Query("uri_request") String uri_request, @Query("username") String username, @Query("password") String password);

    @POST("postapi.php")
    Call<DeleteResonse> deleteLeave(@Body DeleteRequest deleteRequest);

    @POST("postapi.php")
    Call<EditResonse> editLeave(@Body LeaveRequestEdit editRequest);

    @POST("postapi.php")
    Call<EditResonse> addLeave(@Body LeaveRequestAdd editRequest);

    /**
     * The query name is sent as written, dot included. getVisits("15", "id") requests
     * /visits?job.id=15&fields=id.
     */
    @GET("/visits")
    Call<VisitResponse> getVisits(@Query("job.id") String job_id, @Query("fields") String fields);

    @GET("/jobs")
    Call<JobResponse> jobDetails(@Query("fields") String fields, @Query("where") String where);

    /**
     * The forms calls wrap their payload in the common Response type. The response converter reads
     * the full generic type, List element included, from the Call's type argument.
     */
    @POST("/api/geoforms/job-forms/build/")
    Call<Response<BuildJobFormResponse>> buildJobForm(@Body BuildJobForm buildJobForm);

    @POST("/api/geoforms/form-templates/list/")
    Call<Response<List<JobFormsTemplate>>> getFormsTemplates(@Body GetFormsTemplates getFormsTemplates);

    @POST("/api/geoforms/job-forms/list/")
    Call<Response<List<JobForm>>> getJobForms(@Body GetJobForms jobForms);

    @POST("/api/geoforms/job-forms/delete/")
    Call<Response<DeleteJobFormResponse>> deleteJobForm(@Body DeleteJobForm deleteJobForms);

    /**
     * X-Version is added to this call only, on top of the header that the client's interceptor
     * adds to every request.
     */
    @GET("feature_toggles")
    @Headers("X-Version: 1.3")
    Call<FeatureToggleResponse> getFeatureToggles();

    @POST("/api/mfa/user/")
    Call<CheckMFAResponse> checkMFA(@Body CheckMFARequest callType);

    /**
     * Saving mobile and email share one path and differ only in the body type written.
     */
    @POST("/api/mfa/save/")
    Call<MFAResponse> saveMobileMFA(@Body MFASaveMobileRequest mfaSaveRequest);

    @POST("/api/mfa/save/")
    Call<MFAResponse> saveEmailMFA(@Body MFASaveEmailRequest mfaSaveRequest);

    /**
     * Like the save calls, mobile and email send-code share one path and differ only in the body
     * type.
     */
    @POST("/api/mfa/send-code/")
    Call<MFAResponse> submitMobile(@Body MFAMobileRequest mfaMobileRequest);

    @POST("/api/mfa/send-code/")
    Call<MFAResponse> submitEmail(@Body MFAEmailRequest mfaEmailRequest);

    @POST("/api/mfa/verify-code/")
    Call<MFAResponse> submitOTPCode(@Body MFAOTPRequest mfaOTPRequest);

    @POST("/api/mfa/user/settings/")
    Call<MFAResponse> enableMFA(@Body MFAEnableRequest mfaOTPRequest);

    /**
     * Removing and switching a destination take the same request type, and only the path tells the
     * two calls apart.
     */
    @POST("/api/mfa/destination/remove/")
    Call<MFAResponse> deleteMFAMethod(@Body MFASwitchMethodRequest mfaDeleteMethodRequest);

    @POST("/api/mfa/destination/switch/")
    Call<MFAResponse> switchMFAMethod(@Body MFASwitchMethodRequest mfaEnableRequest);
}
