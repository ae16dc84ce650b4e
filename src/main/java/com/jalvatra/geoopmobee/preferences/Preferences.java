package com.jalvatra.geoopmobee.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalvatra.geoopmobee.application.GeoopApplication;

/**
 * Static access to the app's default shared preferences, the file the settings screens write, so a
 * key set on a settings screen is the key read here. Image expiry dates are kept in a file of
 * their own, so clearing them leaves the settings alone.
 */
public final class Preferences {

	private static final String IMAGE_EXPIRE_FILE = "image_expire";
	private static final String LOGGED_IN_USER_PERMISSIONS = "logged_in_user_permissions";
	private static final String REFRESH_AFTER_BARCODE = "refresh_after_barcode";
	private static final String NEW_APP_INVITE_NOTIFICATION = "new_app_invite_notification";
	private static final String DO_NOT_SHOW_AGAIN_INVITE = "do_not_show_again_invite";

	private Preferences() {
	}

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static String getString(String key, Context context, String defaultValue) {
		return prefs(context).getString(key, defaultValue);
	}

	public static void setString(String key, Context context, String value) {
		prefs(context).edit().putString(key, value).apply();
	}

	public static boolean getBoolean(String key, Context context, boolean defaultValue) {
		return prefs(context).getBoolean(key, defaultValue);
	}

	public static void setBoolean(String key, Context context, boolean value) {
		prefs(context).edit().putBoolean(key, value).apply();
	}

	public static int getInt(String key, Context context, int defaultValue) {
		return prefs(context).getInt(key, defaultValue);
	}

	public static long getLong(String key, Context context, long defaultValue) {
		return prefs(context).getLong(key, defaultValue);
	}

	public static void setLong(String key, Context context, long value) {
		prefs(context).edit().putLong(key, value).apply();
	}

	/** The permissions text the server last sent for the logged-in user, or null. */
	public static String getLoggedInUserPermissions(Context context) {
		return getString(LOGGED_IN_USER_PERMISSIONS, context, null);
	}

	public static void setLoggedInUserPermissions(Context context, String permissions) {
		setString(LOGGED_IN_USER_PERMISSIONS, context, permissions);
	}

	/** Whether the job's notes are to be reloaded once, after a barcode report was made. */
	public static boolean getRefreshAfterBarcode(Context context) {
		return getBoolean(REFRESH_AFTER_BARCODE, context, false);
	}

	public static void setRefreshAfterBarcode(Context context, boolean refresh) {
		setBoolean(REFRESH_AFTER_BARCODE, context, refresh);
	}

	public static boolean isNewAppInviteNotification() {
		return getBoolean(NEW_APP_INVITE_NOTIFICATION, GeoopApplication.instance(), false);
	}

	public static void setIsNewAppInviteNotification(boolean value) {
		setBoolean(NEW_APP_INVITE_NOTIFICATION, GeoopApplication.instance(), value);
	}

	public static boolean isDoNotShowAgainInvite() {
		return getBoolean(DO_NOT_SHOW_AGAIN_INVITE, GeoopApplication.instance(), false);
	}

	public static void setIsDoNotShowAgainInvite(boolean value) {
		setBoolean(DO_NOT_SHOW_AGAIN_INVITE, GeoopApplication.instance(), value);
	}

	private static SharedPreferences imageExpire(Context context) {
		return context.getSharedPreferences(IMAGE_EXPIRE_FILE, Context.MODE_PRIVATE);
	}

	public static String getStringFromImageExpireSharedPreferences(String key, Context context, String defaultValue) {
		return imageExpire(context).getString(key, defaultValue);
	}

	public static void setStringFromImageExpireSharedPreferences(String key, Context context, String value) {
		imageExpire(context).edit().putString(key, value).apply();
	}

	public static void clearImageExpireSharedPreferences(Context context) {
		imageExpire(context).edit().clear().apply();
	}
}
