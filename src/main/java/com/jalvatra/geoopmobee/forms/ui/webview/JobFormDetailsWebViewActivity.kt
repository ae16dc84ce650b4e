/*
 * Shows a job form in a WebView loaded from the server's view endpoint, and lets the user download
 * the form's template or, for admins, delete the form. Menu actions take the form and job ids from
 * the launch intent and pass them to the presenter. The presenter reports back through the view
 * contract, which shows a progress dialog and toasts and sets the activity result. A chrome client
 * holds the page's pending file-chooser callback, and onActivityResult turns the picked content or
 * camera photo into URIs for that callback.
 */
package com.jalvatra.geoopmobee.forms.ui.webview

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.Window
import android.webkit.WebView
import android.widget.Toast

import com.actionbarsherlock.view.Menu
import com.actionbarsherlock.view.MenuItem
import com.jalvatra.geoopmobee.R
import com.jalvatra.geoopmobee.analytics.BaseActivity
import com.jalvatra.geoopmobee.application.GeoopApplication
import com.jalvatra.geoopmobee.application.GeoopSession
import com.jalvatra.geoopmobee.forms.common.ProgressBarDialog
import com.jalvatra.geoopmobee.forms.common.showConfirmationDialog

import java.net.URLEncoder

import roboguice.inject.ContentView
import roboguice.inject.InjectView

@ContentView(R.layout.activity_job_form_detail_web_view)
class JobFormDetailsWebViewActivity : BaseActivity(), JobFormDetailsWebViewContract.JobFormDetailsWebViewViewContract {

    @InjectView(R.id.wv_job_form_details)
    lateinit var wvJobFormDetails: WebView
    @InjectView(R.id.view_loading)
    lateinit var viewLoading: View

    private lateinit var presenter: JobFormDetailsWebViewContract.JobFormDetailsWebViewPresenterContract
    private lateinit var jobFormWebChromeClient: JobFormWebChromeClient
    /**
     * Set once a template download succeeds, and read when leaving through the home button to
     * decide whether a result is returned.
     */
    private var isDownloaded: Boolean = false
    private var dialog: ProgressBarDialog? = null
    /**
     * URIs handed to the page's file chooser. It is reset to null at the start of each matching
     * result, so a cancelled pick passes null.
     */
    private var results: Array<Uri>? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        // requestWindowFeature has to run before any content is added to the window, so it comes
        // before super.onCreate.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS.toLong())
        super.onCreate(savedInstanceState)

        supportActionBar.setDisplayHomeAsUpEnabled(true)
        // init must run before any menu action, because onOptionsItemSelected uses the lateinit
        // presenter.
        init()
        initWebView()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        supportMenuInflater.inflate(R.menu.menu_job_form_details, menu)

        val downloadItem = menu.findItem(R.id.menu_download)
        val deleteItem = menu.findItem(R.id.menu_delete)

        downloadItem.isVisible = true
        // Delete is shown only to an admin user. updateUI rebuilds the menu through
        // invalidateOptionsMenu.
        deleteItem.isVisible = isShowDeleteOption()
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            android.R.id.home -> {
                // A result with the DOWNLOADED_NOTES extra is set only if a download succeeded
                // during this visit. Otherwise the activity finishes with no result.
                if (isDownloaded){
                    val data = Intent()
                    data.putExtra("DOWNLOADED_NOTES", true)
                    setResult(1, data)
                }
                finish()
                true
            }

            R.id.menu_download -> {
                // A missing extra becomes an empty string, and the download is still requested.
                val formId = (intent.getStringExtra(EXTRA_ID) ?: "")
                val jobId = (intent.getStringExtra(EXTRA_JOB_ID) ?: "")
                presenter.downloadTemplate(formId, jobId)
                true
            }

            R.id.menu_delete -> {
                val title = getString(com.jalvatra.geoopmobee.R.string.title_delete_form)
                val desc = getString(com.jalvatra.geoopmobee.R.string.desc_delete_form)
                val confirmBtn = getString(com.jalvatra.geoopmobee.R.string.action_delete)
                // The confirm button deletes only when the intent carries a form id. Both buttons
                // dismiss the dialog.
                val confirmAction = DialogInterface.OnClickListener { di, _ ->
                    intent.getStringExtra(EXTRA_ID)?.let { presenter.deleteJobForm(it) }
                    di.dismiss()
                }
                val dismissBtn = getString(com.jalvatra.geoopmobee.R.string.action_cancel)
                val dismissAction = DialogInterface.OnClickListener { di, _ ->
                    di.dismiss()
                }

                showConfirmationDialog(this, title, desc, confirmBtn, confirmAction, dismissBtn, dismissAction)
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun showMessage(message: String?) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Creates and shows a new ProgressBarDialog on each call, tagged with the class's simple name.
     * The dialog field keeps only the latest one.
     */
    override fun showLoading(isAction: Boolean) {
        showProgressAlertDialog(JobFormDetailsWebViewActivity::class.java.simpleName)
    }

    override fun hideLoading(isAction: Boolean) {
        // The dialog is dismissed only for action loading. The presenter passes true for both of
        // its requests.
        if (isAction)
            dismissProgressAlertDialog()
    }

    override fun successDownloadTemplate() {
        Toast.makeText(this, getString(com.jalvatra.geoopmobee.R.string.download_form_success), Toast.LENGTH_LONG).show()
        isDownloaded = true
    }

    override fun failedDownloadTemplate() {
        Toast.makeText(this, "Unable to download Form", Toast.LENGTH_LONG).show()
    }

    override fun successDeleteJobForm() {
        Toast.makeText(this, getString(R.string.msg_deleted_job_form), Toast.LENGTH_LONG).show()
        // Result code 1 with no data reports the deletion to the caller, and then the screen
        // closes.
        setResult(1)
        finish()
    }

    override fun failedDeleteJobForm() {

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the WebView's history with the activity state, so restoreState can rebuild it
        // after the activity is recreated.
        wvJobFormDetails.saveState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        wvJobFormDetails.restoreState(savedInstanceState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 1 is handled only while a file-chooser callback is pending. Any other
        // result goes to the superclass.
        if (requestCode == 1 && null != jobFormWebChromeClient.mFilePathCallback) {
            results = null
            if (resultCode == Activity.RESULT_OK) {
                // A successful result with no intent falls back to the camera URI that the chrome
                // client prepared.
                if (data == null) {
                    //Capture Photo if no image available
                    jobFormWebChromeClient.mCameraPhotoUri?.let { results = arrayOf(it) }
                } else {
                    getDataResults(data)
                }
            }

            // The callback gets null on cancel or when nothing was found. It is then cleared so
            // each chooser request is answered once.
            jobFormWebChromeClient.mFilePathCallback?.onReceiveValue(results)
            jobFormWebChromeClient.mFilePathCallback = null
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Safe to call from any thread. It marks the intent completed and rebuilds the menu on the UI
     * thread.
     */
    fun updateUI() {
        runOnUiThread {
            updateIntent()
            invalidateOptionsMenu()
        }
    }

    /**
     * Checks sources in this order: clipData for multiple picks, then a single data URI, then the
     * camera URI. For example, picking two images fills results with a two-element array taken
     * from the clip.
     */
    private fun getDataResults(data: Intent) {
        //multiple selection
        if (data.clipData != null) {
            val clip = data.clipData
            if (clip != null) {
                val count = clip.itemCount
                val uris = ArrayList<Uri>()
                for (i in 0 until count) {
                    val item = clip.getItemAt(i)
                    val uri = item.uri
                    uris.add(uri)
                }
                results = uris.toTypedArray()
            }
        } else if (data.dataString != null) {
            //single selection
            val uri = Uri.parse(data.dataString)
            results = arrayOf(uri)
        } else {
            jobFormWebChromeClient.mCameraPhotoUri?.let { results = arrayOf(it) }
        }
    }

    private fun init() {
        presenter = JobFormDetailsWebViewPresenter(this)
    }

    private fun initWebView() {
        jobFormWebChromeClient = JobFormWebChromeClient(this)
        wvJobFormDetails.webChromeClient = jobFormWebChromeClient
        wvJobFormDetails.webViewClient = JobFormWebViewerClient(this, viewLoading)
        // The form page runs with JavaScript and with file and content access enabled. Zoom is
        // turned off.
        wvJobFormDetails.settings.javaScriptEnabled = true
        wvJobFormDetails.settings.allowFileAccess = true
        wvJobFormDetails.settings.allowContentAccess = true
        wvJobFormDetails.settings.setSupportZoom(false)

        val formId = intent.getStringExtra(EXTRA_ID)

        // With no form id, no URL is loaded.
        if (formId != null) {
            // URLEncoder turns spaces into '+', so every '+' in the whole URL, form id included,
            // is then replaced with '%20'. For example, a token 'a b' becomes 'a+b' and then
            // 'a%20b'.
            val token = URLEncoder.encode(GeoopSession.getInstance().token, "UTF-8")
            wvJobFormDetails.loadUrl(
                    (GeoopApplication.getUrl(GeoopApplication.SERVERS.WWW)
                            + "api/geoforms/view/?id=" + formId + "&token=" + token)
                            .replace("+","%20"))
        }
    }

    private fun showProgressAlertDialog(tag: String) {
        dialog = ProgressBarDialog.newInstance()
        dialog?.show(supportFragmentManager, tag)
    }

    private fun dismissProgressAlertDialog() {
        dialog?.dismiss()
    }

    private fun updateIntent() {
        // Changes the activity's own intent, so later reads of EXTRA_COMPLETED from it return
        // true.
        intent.putExtra(EXTRA_COMPLETED, true)
    }

    private fun isShowDeleteOption(): Boolean {
        // A missing session or logged user gives no permissions, so the delete option stays
        // hidden.
        val permission = if (GeoopSession.getInstance() != null && GeoopSession.getInstance().loggedUser != null) {
            GeoopSession.getInstance().loggedUser.permissions
        } else null

        return permission?.isAdmin ?: false
    }

    companion object {
        /**
         * Intent extra keys. EXTRA_ID is the form id used for loading, downloading and deleting.
         * EXTRA_JOB_ID is used only for downloading.
         */
        const val EXTRA_ID = "id"
        const val EXTRA_JOB_ID = "jobId"
        const val EXTRA_COMPLETED = "completed"
    }
}
