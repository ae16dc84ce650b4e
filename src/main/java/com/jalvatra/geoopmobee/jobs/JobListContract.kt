/*
 * Declares the job list's presenter contract, which loads statuses and refreshes job details, and
 * its view contract, which shows loading, messages and refresh outcomes.
 */
package com.jalvatra.geoopmobee.jobs

interface JobListContract {
    interface JobListPresenterContract {
        fun start()
        fun getStatuses(isStartCall: Boolean = false)
        fun refreshAllJobDetails()
        fun clear()


    }

    interface JobListViewContract {
        fun showMessage(message: String?)
        fun showLoading()
        fun loadStatuses()
        fun successRefreshAllJobs()
        fun failedRefreshAllJobs()
        fun hideLoading()
    }
}
