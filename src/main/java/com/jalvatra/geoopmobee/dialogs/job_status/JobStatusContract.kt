/*
 * Defines the view callbacks and the presenter operations that link the job status dialog to its
 * presenter.
 */
package com.jalvatra.geoopmobee.dialogs.job_status

interface JobStatusContract {
    interface JobStatusViewContract {
        fun successRefreshStatuses()
        fun failedRefreshStatuses()
        fun showMessage(page: String, message: String?)
    }

    interface JobStatusPresenterContract {
        fun start()
        fun clear()
        fun refreshList()
    }
}
