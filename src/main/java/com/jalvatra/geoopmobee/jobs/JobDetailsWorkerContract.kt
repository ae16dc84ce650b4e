/*
 * Declares the two sides of job-details handling. The presenter starts work on jobs and visits:
 * add, get, create or update, edit or delete, and refresh. The view receives the success callbacks
 * and messages. Methods marked with SQLException may throw it to their callers.
 */
package com.jalvatra.geoopmobee.jobs

import com.jalvatra.geoopmobee.api.v2.models.Job
import com.jalvatra.geoopmobee.api.v2.models.Visit

import java.sql.SQLException

interface JobDetailsWorkerContract {
    interface  JobDetailsWorkerViewContract
    {
        fun successAddVisit()
        fun showMessage(page: String,message: String?)
        fun successAddUpdateJob(message: String)
        @Throws(SQLException::class)
        fun successUpdateJobOffline(isEditing: Boolean)
        fun successDeleteVisit(visit: Visit)
    }
    interface  JobDetailsWorkerPresenterContract
    {
        fun clear()
        fun start()
        fun addVisit(visit: Visit)
        @Throws(SQLException::class)
        fun addJob()
        @Throws(SQLException::class)
        fun getJob(id: Long): Job
        fun createOrUpdateJob(job: Job, isEditing: Boolean)
        fun updateJob(job: Job)
        fun refreshList(page: String,jobId: Long)
        // isDelete is passed with the visit to the same edit call.
        fun editVisit(visit: Visit,isDelete: Boolean)
    }
}
