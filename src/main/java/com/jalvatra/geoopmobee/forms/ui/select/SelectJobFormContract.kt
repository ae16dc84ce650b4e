/*
 * Pairs the template-choosing screen with its presenter: the view asks the presenter to load,
 * search, build or clear, and the presenter answers through the view's loading, success, failure
 * and message callbacks.
 */
package com.jalvatra.geoopmobee.forms.ui.select

import com.jalvatra.geoopmobee.forms.common.JobFormsTemplate

interface SelectJobFormContract {
    interface SelectJobFormViewContract {
        /** isAction true means a blocking progress dialog, false the inline loading view. */
        fun showLoading(isAction: Boolean)
        fun hideLoading(isAction: Boolean)
        fun showMessage(message: String?)
        fun successBuildJobForm(data: JobFormsTemplate)
        fun successGetJobFormsSelection(data: List<JobFormsTemplate>)
        fun failedBuildJobForm()
        fun failedGetJobFormsSelection()
    }

    interface SelectJobFormPresenterContract {
        fun getJobFormsSelection()
        fun searchItems(query: String)
        fun buildJobForm(jobId: String, template: JobFormsTemplate)
        fun clear()
    }
}
