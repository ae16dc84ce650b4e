/*
 * Reads and writes single values in one preferences file named geoop_app, which every method here
 * opens. Reads return a default when a key is absent: the empty string, 0 or false. Writes use
 * apply, which updates the in-memory values at once and saves to disk in the background.
 */
package com.jalvatra.geoopmobee.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefUtils {

    public static final String HAS_LIMIT_RECORDS = "has_limit_records";
    private static final String PREF_APP = "geoop_app";

    public static final String OTP_KEY = "otp_key";

    public static final String MFA_ENABLE = "mfa_enable";
    public static final String MFA_DEFAULT = "mfa_default";
    public static final String MFA_MANDATORY = "mfa_mandatory";
    public static final String MFA_EMAIL = "mfa_email";
    public static final String MFA_MOBILE = "mfa_mobile";
    public static final String MFA_COUNTRY_CODE = "mfa_country_code";
    public static final String MFA_DEFAULT_MINUTES = "mfa_default_minutes";

    private SharedPrefUtils() {
        // Throwing here also stops instantiation through reflection.
        throw new UnsupportedOperationException("Should not create instance of Util class. Please use as static..");
    }

    public static String getStringData(Context context, String key) {
        // Mode 0 is Context.MODE_PRIVATE. A value stored under this key with another type makes
        // the getter throw ClassCastException.
        SharedPreferences mPrefs = context.getSharedPreferences(PREF_APP, 0);
        return mPrefs.getString(key, "");
    }

    public static int getIntData(Context context, String key) {
        SharedPreferences mPrefs = context.getSharedPreferences(PREF_APP, 0);
        return mPrefs.getInt(key, 0);
    }

    public static boolean getBooleanData(Context context, String key) {
        SharedPreferences mPrefs = context.getSharedPreferences(PREF_APP, 0);
        return mPrefs.getBoolean(key, false);
    }

    public static void saveData(Context context, String key, String value) {
        SharedPreferences mPrefs = context.getSharedPreferences(PREF_APP, 0);
        mPrefs.edit().putString(key, value).apply();
    }

    public static void saveData(Context context, String key, int value) {
        SharedPreferences mPrefs = context.getSharedPreferences(PREF_APP, 0);
        mPrefs.edit().putInt(key, value).apply();
    }

    public static void saveData(Context context, String key, boolean value) {
        SharedPreferences mPrefs = context.getSharedPreferences(PREF_APP, 0);
        mPrefs.edit().putBoolean(key, value).apply();
    }

    /**
     * Lets a caller put several values on one editor and save them together with saveData(editor),
     * instead of one apply per value.
     */
    public static SharedPreferences.Editor getSharedPrefEditor(Context context) {
        SharedPreferences mPrefs = context.getSharedPreferences(PREF_APP, 0);
        return mPrefs.edit();
    }

    public static void saveData(SharedPreferences.Editor editor) {
        editor.apply();
    }
}
