/*
 * Declares the job details data calls as RxJava Singles, each emitting one response or an error;
 * notes come back as a raw ResponseBody rather than a parsed response type.
 */
package com.jalvatra.geoopmobee.jobs.details

import com.jalvatra.geoopmobee.api.v2.models.Job
import com.jalvatra.geoopmobee.api.v2.response.JobResponse
import com.jalvatra.geoopmobee.api.v2.response.VisitResponse
import io.reactivex.Single
import okhttp3.ResponseBody

interface JobDetailsRepositoryContract {
    fun updateJobForm(job: Job): Single<JobResponse>
    fun getJobDetails(jobId: Long): Single<JobResponse>
    fun getVisitsOfJobById(jobId: Long): Single<VisitResponse>
    fun getNotesOfJobById(jobId: Long): Single<ResponseBody>
}
