package com.jalvatra.geoopmobee.utils;

import android.content.Context;
import android.util.Log;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.jalvatra.geoopmobee.preferences.Preferences;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * <pre>
 *  This custom implementation is based on {@link BaseImageDownloader} and it is used to record the http expire header of
 *  each image address downloaded by the underlying ImageLoader in the device.
 * </pre>
 */

public class CustomUILDownloader extends BaseImageDownloader
{

    private static final String TAG = CustomUILDownloader.class.getSimpleName();

    public CustomUILDownloader(Context context)
    {
        super(context);
    }

    public CustomUILDownloader(Context context, int connectTimeout, int readTimeout)
    {
        super(context, connectTimeout, readTimeout);
    }

    @Override
    public HttpURLConnection createConnection(String url, Object extra) throws IOException
    {

         // Reading a header below makes the connection send its request, so every image this
         // downloader fetches has its Expires value recorded.
         HttpURLConnection conn = super.createConnection(url, extra);
         String expiresDate = conn.getHeaderField("Expires");

         Log.d(TAG, "createConnection --> url(" + url + ") - expiresDate(" + expiresDate + ")");

         // The key is the same url that UILUtils.displayImageRespectingHttpExpireHeader later
         // looks up. A response without the header passes null.
         Preferences.setStringFromImageExpireSharedPreferences(url, context, expiresDate);

       return conn;
    }
}
