/*
 * Defines the contracts for the job-form list screen: the presenter loads the forms for a job and
 * reports them to the view.
 */
package com.jalvatra.geoopmobee.forms.ui.list

import com.jalvatra.retrofit2.forms.response.JobForm

interface JobFormsContract {
    interface JobFormsViewContract {
        fun hideLoading()
        fun showLoading()
        fun showMessage(message: String?)
        fun successGetJobForms(data: List<JobForm>)
        fun failedGetJobForms()
    }

    interface JobFormsPresenterContract {
        fun start()
        fun clear()
        /**
         * A result should end in either successGetJobForms or failedGetJobForms, with the loading
         * calls around it.
         */
        fun getJobForms(jobId: String)
    }
}
