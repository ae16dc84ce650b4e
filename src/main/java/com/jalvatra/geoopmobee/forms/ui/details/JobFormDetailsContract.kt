/*
 * Defines the contracts between the job-form details screen and its presenter: the presenter
 * drives loading indicators, messages and success or failure callbacks on the view.
 */
package com.jalvatra.geoopmobee.forms.ui.details

import com.jalvatra.geoopmobee.forms.common.Data
import com.jalvatra.retrofit2.forms.response.JobForm

interface JobFormDetailsContract {
    interface JobFormDetailsViewContract {
        /**
         * The presenter passes true only around deleting a form and false around loading or
         * mapping details, so the view can tell the two kinds of progress apart.
         */
        fun hideLoading(isAction: Boolean)
        fun showLoading(isAction: Boolean)
        fun showMessage(message: String?)
        fun successGetJobFormDetails(data: List<Data>)
        fun successDeleteJobForm()
        fun failedGetJobFormDetails()
        fun failedDeleteJobForm()
    }

    interface JobFormDetailsPresenterContract {
        fun start()
        fun clear()
        fun mapFormTemplates(jobForm: JobForm)
        fun getJobFormDetails()
        fun deleteJobForm(templateId: String)
    }
}
