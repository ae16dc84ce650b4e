/*
 * Shows a remote document in a WebView by wrapping its URL in the Google Docs viewer, and shows
 * the window's progress spinner while pages load.
 */
package com.jalvatra.geoopmobee.files;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.analytics.BaseActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import roboguice.inject.ContentView;
import roboguice.util.Ln;

@ContentView(R.layout.file_web_view_activity)
public class FileWebViewerActivity extends BaseActivity {

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content view is set, and the ContentView
		// injection sets it during super.onCreate.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		String sourceUrl = getIntent().getStringExtra("url");
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("https://docs.google.com/viewer?url=");
			// The source URL is percent-encoded so it travels as one query parameter. If encoding
			// fails, the raw URL is loaded instead.
			sb.append(URLEncoder.encode(sourceUrl, "UTF-8").toString());
			sb.append("&embed=true");
			sourceUrl = sb.toString();
		} catch (UnsupportedEncodingException e) {
			Ln.e(e);
		}
	    WebView webview = (WebView) findViewById(R.id.webview_file_viewer);
	    webview.setWebViewClient(new FileWebViewerClient());
	    WebSettings webSettings = webview.getSettings();
	    webSettings.setJavaScriptEnabled(true);
	    webSettings.setAllowFileAccess(false);
	    webview.loadUrl(sourceUrl);
	    getSupportActionBar().hide();
	}
	
	public class FileWebViewerClient extends WebViewClient {
		private FileWebViewerClient() {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			setProgressBarIndeterminateVisibility(false);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			setProgressBarIndeterminateVisibility(true);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {			
			// Every link, including those the viewer opens, loads inside this same WebView instead
			// of leaving the app.
			view.loadUrl(url);
			return true;
		}
	}
}
