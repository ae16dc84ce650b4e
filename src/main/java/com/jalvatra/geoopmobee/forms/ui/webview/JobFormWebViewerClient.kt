/*
 * Passes WebView navigation events back to the hosting job-form activity. A reload calls updateUI.
 * Page start and finish switch the window's indeterminate progress indicator on and off, and
 * viewLoading is hidden as soon as any page starts.
 */
package com.jalvatra.geoopmobee.forms.ui.webview

import android.graphics.Bitmap
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

class JobFormWebViewerClient(private val activity: JobFormDetailsWebViewActivity, private val viewLoading: View) :
        WebViewClient() {

    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        // Only reloads refresh the activity's UI; ordinary navigation does not.
        if (isReload)
            activity.updateUI()
        super.doUpdateVisitedHistory(view, url, isReload)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        activity.setProgressBarIndeterminateVisibility(false)
        super.onPageFinished(view, url)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        activity.setProgressBarIndeterminateVisibility(true)
        viewLoading.visibility = View.GONE
        super.onPageStarted(view, url, favicon)
    }

    /**
     * Loads every link in this same WebView. Returning true cancels the default handling, since
     * loadUrl has already started the load.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        url?.let { view?.loadUrl(it) }
        return true
    }
}
