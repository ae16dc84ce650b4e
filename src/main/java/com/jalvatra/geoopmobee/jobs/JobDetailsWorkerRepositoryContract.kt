/*
 * Declares the job-details repository operations: adding a visit, editing a visit and creating a
 * job, each returning an RxJava Single that carries the server response.
 */
package com.jalvatra.geoopmobee.jobs

import com.jalvatra.geoopmobee.api.v2.models.Job
import com.jalvatra.geoopmobee.api.v2.models.Visit
import com.jalvatra.geoopmobee.api.v2.response.JobResponse
import com.jalvatra.geoopmobee.api.v2.response.VisitResponse

import io.reactivex.Single

interface JobDetailsWorkerRepositoryContract {

    fun addVisit(visit: Visit): Single<VisitResponse>

    fun createJob(job: Job): Single<JobResponse>

    fun editVisit(visit: Visit): Single<VisitResponse>

}
