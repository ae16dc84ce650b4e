package com.jalvatra.geoopmobee.utils;

import android.content.Context;
import android.util.Log;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.preferences.Preferences;

import java.util.Date;

import org.joda.time.DateTime;

import roboguice.util.Ln;

public class UILUtils {

	private static final String TAG = UILUtils.class.getSimpleName();
	
	/**
	 * <pre>
	 *  This method clears all the caches for each image downloaded by
	 *  the ImageLoader.
	 * </pre>
	 * 
	 * @param context
	 *            context
	 */
	public static void clearAllCaches(Context context) {

		Ln.d(TAG, "clearAllCaches");

		// The expiry records are cleared along with the images, so no stale Expires value outlives
		// its image.
		Preferences.clearImageExpireSharedPreferences(context);

		ImageLoader imgLoader = ImageLoader.getInstance();
		imgLoader.clearMemoryCache();
		imgLoader.clearDiskCache();
	}

	/**
	 * <pre>
	 * Calls the display image functionality of the {@link ImageLoader}
	 * if the corresponding image is not expired, according
	 * to the http expire header of the last time
	 * this request was answered by the server. In the case where the image
	 * is found to be expired, the existing image is deleted from
	 * the disk cache, so that a new http request for the image is initiated.
	 * If the device has no internet connection, the image displays even
	 * if expired.
	 * </pre>
	 * @param context
	 *            context
	 * @param imageURI
	 *            imageURI
	 * @param imageView
	 *            imageView
	 */
	public static void displayImageRespectingHttpExpireHeader(Context context, String imageURI, ImageView imageView) {

		Log.d(TAG, "displayImageRespectingHttpExpireHeader --> imageURI: " + imageURI);

		// A null context or view displays nothing. A null URI also skips displayImage, so the view
		// keeps whatever it showed.
		if (context == null) {
			return;
		}

		if (imageView == null) {
			return;
		}

		ImageLoader imgLoader = ImageLoader.getInstance();

		if (imageURI != null) {

			DiskCache dCache = imgLoader.getDiskCache();

			// Expiry is checked only for images already on disk. A new download records its
			// Expires value through CustomUILDownloader.
			if (DiskCacheUtils.findInCache(imageURI, dCache) != null) {

				Log.d(TAG, "displayImageRespectingHttpExpireHeader --> image is on disk cache!");

				String dateStr = Preferences.getStringFromImageExpireSharedPreferences(imageURI, context, null);

				// When no date is available, the cached image is used whatever its age.
				Date date = Utils.getDateFromRFC1123DateString(dateStr);

				if (date != null) {

					DateTime dateTimeExpire = new DateTime(date.getTime());

					DateTime dateTimeNow = DateTime.now();

					Log.d(TAG, "displayImageRespectingHttpExpireHeader --> dateTimeExpire(" + dateTimeExpire
							+ ") - dateTimeNow(" + dateTimeNow + ")");

					// Removal happens only when online, so an offline device keeps showing the
					// expired copy rather than nothing.
					if (dateTimeNow.isAfter(dateTimeExpire) && GeoopApplication.isNetworkAvailable()) {

						// Only the disk copy is removed, which makes displayImage fetch the image
						// again. removeFromMemoryAndDiskCache also clears the memory copy.
						boolean imageRemovedFromDiskCache = DiskCacheUtils.removeFromCache(imageURI, dCache);

						Log.d(TAG, "displayImageRespectingHttpExpireHeader --> imageRemovedFromDiskCache: "
								+ imageRemovedFromDiskCache);
					}
				}

			}

			imgLoader.displayImage(imageURI, imageView);

		}

	}

	/**
	 * <pre>
	 * Calls the UniversalImageLoader functions to clear
	 * any caches associated with a specific key (e.g. image URI).
	 * </pre>
	 */
	public static void removeFromMemoryAndDiskCache(String key){

		Ln.d(TAG, "removeFromMemoryAndDiskCache --> key: " + key);

		ImageLoader imgLoader = ImageLoader.getInstance();

		MemoryCacheUtils.removeFromCache(key, imgLoader.getMemoryCache());

		DiskCache dCache = imgLoader.getDiskCache();

		DiskCacheUtils.removeFromCache(key, dCache);

	}
	
}
