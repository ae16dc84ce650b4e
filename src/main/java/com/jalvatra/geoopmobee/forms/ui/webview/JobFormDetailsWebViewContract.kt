/*
 * Pairs a view interface and a presenter interface for the job-form web view screen. The presenter
 * runs the download and delete requests, and the view shows loading, success and failure to the
 * user.
 */
package com.jalvatra.geoopmobee.forms.ui.webview

interface JobFormDetailsWebViewContract {

    interface JobFormDetailsWebViewViewContract {
        fun showMessage(message: String?)

        fun showLoading(isAction: Boolean)

        fun hideLoading(isAction: Boolean)

        fun successDownloadTemplate()

        fun failedDownloadTemplate()

        fun successDeleteJobForm()

        fun failedDeleteJobForm()

    }

    interface JobFormDetailsWebViewPresenterContract {

        fun start()

        fun clear()

        fun downloadTemplate(formId: String, jobId: String)

        fun deleteJobForm(templateId: String)
    }

}
