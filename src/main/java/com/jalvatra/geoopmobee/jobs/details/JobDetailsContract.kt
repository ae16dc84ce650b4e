/*
 * Pairs the job details screen's callbacks with its presenter's actions, so the presenter can
 * report refresh and upload outcomes back through the view interface.
 */
package com.jalvatra.geoopmobee.jobs.details

import com.jalvatra.geoopmobee.api.v2.models.Job

interface JobDetailsContract {
    interface JobDetailsViewContract {
        fun showMessage(page: String, message: String?)
        fun successRefresh(job: Job)
        fun failedRefresh()
        fun successUploadJob(job: Job)
        fun failedUploadJob()
    }

    interface JobDetailsPresenterContract {
        fun start()
        fun clear()
        fun updateJob(job: Job)
        fun refreshList(page: String, jobId: Long)
    }
}
