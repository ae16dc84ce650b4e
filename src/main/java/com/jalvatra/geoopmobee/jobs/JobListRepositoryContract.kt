/*
 * Declares the server fetches the sync uses, each returning a single-value Rx source of one
 * response type. Only getAllJobs takes an argument, a nullable last-modified date.
 */
package com.jalvatra.geoopmobee.jobs

import com.jalvatra.geoopmobee.api.v2.response.ClientResponse
import com.jalvatra.geoopmobee.api.v2.response.EventResponse
import com.jalvatra.geoopmobee.api.v2.response.JobResponse
import com.jalvatra.geoopmobee.api.v2.response.StatusResponse
import com.jalvatra.geoopmobee.api.v2.response.UserResponse
import com.jalvatra.geoopmobee.api.v2.response.VisitResponse
import io.reactivex.Single
import java.util.Date

interface JobListRepositoryContract {

    fun getVisits(): Single<VisitResponse>
    fun getAllJobs(lastModifiedDate: Date?): Single<JobResponse>
    fun getUsers(): Single<UserResponse>
    fun getClients(): Single<ClientResponse>
    fun getEvents(): Single<EventResponse>
    fun getStatuses(): Single<StatusResponse>

}
