/*
 * Declares the job-form operations a repository offers, each as an RxJava Single that emits one
 * result or an error.
 */
package com.jalvatra.geoopmobee.forms.common

import com.jalvatra.retrofit2.forms.response.BuildJobFormResponse
import com.jalvatra.retrofit2.forms.response.DeleteJobFormResponse
import com.jalvatra.geoopmobee.forms.common.JobFormsTemplate
import com.jalvatra.retrofit2.forms.response.JobForm
import io.reactivex.Single
import okhttp3.ResponseBody

interface JobFormsRepositoryContract {

    fun getJobForms(jobId: String): Single<List<JobForm>>

    fun getJobFormsSelection(viewType: String): Single<List<JobFormsTemplate>>

    fun getJobFormDetails(): Single<List<JobFormsTemplate>>

    /**
     * The raw OkHttp body must be read and closed by the subscriber.
     */
    fun downloadTemplate(formId: String, jobId: String): Single<ResponseBody>

    fun buildJobForm(jobId: String, templateId: String): Single<BuildJobFormResponse>

    fun deleteJobForm(templateId: String): Single<DeleteJobFormResponse>

}
