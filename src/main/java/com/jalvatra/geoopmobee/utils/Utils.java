/*
 * Collects static helpers used across the app: dialogs and toasts, input validation, date
 * formatting, file-type icon lookup, image download and scaling, geocoding, and intents for calls,
 * email and navigation. Methods keep no state of their own; they get context from the application
 * singleton and the session, and route UI work from background threads to the main looper through
 * postOnUI. saveToBundle and getFromBundle share one key scheme: the entity's simple class name
 * plus a dot, with the list of written keys stored under that prefix plus "keys", so whatever one
 * writes the other can read. The many alert overloads funnel into two builders, one taking
 * resource ids and one taking strings.
 */
package com.jalvatra.geoopmobee.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Geocoder;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.karumi.dexter.PermissionToken;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.URLConnectionInstrumentation;
import com.jalvatra.geoop.api.Entity;
import com.jalvatra.geoop.api.IValue;
import com.jalvatra.geoop.api.IValues;
import com.jalvatra.geoop.api.v1.Values;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.analytics.BugTracker;
import com.jalvatra.geoopmobee.api.v2.models.Address;
import com.jalvatra.geoopmobee.api.v2.models.LoggedUser;
import com.jalvatra.geoopmobee.api.v2.models.Note;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.dialogs.DialogUtils;
import com.jalvatra.geoopmobee.dialogs.SendSMSDialog;
import com.jalvatra.geoopmobee.preferences.CacheAndSyncPreference;
import com.jalvatra.geoopmobee.preferences.Preferences;
import com.jalvatra.geoopmobee.utils.Permissions.PermissionsListner;
import com.jalvatra.geoopmobee.utils.Permissions.PermissionsUtilities;
import com.jalvatra.geoopmobee.utils.validator.EmailValidator;
import com.jalvatra.geoopmobee.utils.validator.EmptyValidator;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.util.EncodingUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import roboguice.util.Ln;
import roboguice.util.Strings;

/**
 * Holds only static members and no instance fields, so any class can call these helpers without
 * setup; methods that build dialogs need a Context that can host a window.
 */
@SuppressWarnings("deprecation")
public class Utils {

    public static final int NO_QUICK_BOOKS = 0;
    public static final int QUICK_BOOKS_ESSENTIAL = 100;
    public static final int QUICK_BOOKS_PLUS = 200;
    public static final int QUICK_BOOKS_300 = 300;

    /**
     * Threshold shared by the two isIDServerID checks: an id below it counts as a server id,
     * compared as milliseconds or, after dividing by 1000, as seconds.
     */
    private final static long MADE_UP_2012_TIME_CONSTANT_IN_MILLIS = 1347256950176L;

    /**
     * Upper-cases the first character and lower-cases the rest, so "hELLO" becomes "Hello". Null
     * passes through as null, and a one-character or empty string is only upper-cased.
     */
    public static String Capitalize(final String val) {
        if (val == null)
            return null;
        if (val.length() < 2)
            return val.toUpperCase();
        final String cap = val.substring(0, 1).toUpperCase();
        final String rest = val.substring(1).toLowerCase();

        return cap + rest;
    }

    /**
     * The source is always the app's gOP.db in its private databases folder; dbName only names the
     * copy in the external storage root and defaults to gOP.db when null. Any failure, such as a
     * missing file or no write access, is only logged. Both streams are closed quietly in finally,
     * even when opening failed and they are still null.
     */
    public static void DumpDatabase(Context context, String dbName) {
        FileInputStream input = null;
        OutputStream output = null;
        try {
            File dbPath = new File("/data/data/" + GeoopApplication.instance().getPackageName() + "/databases/gOP.db");
            input = new FileInputStream(dbPath);
            File f = new File(Environment.getExternalStorageDirectory() + "/" + (dbName == null ? "gOP.db" : dbName));
            output = new FileOutputStream(f);
            IOUtils.copy(input, output);
            say("Database dumped! file is:" + f.getAbsolutePath());
        } catch (Exception ex) {
            Ln.e(ex);
        } finally {
            IOUtils.closeQuietly(input);
            IOUtils.closeQuietly(output);
        }
    }

    /**
     * Resolves the string resource and shows it with no icon or title through the private string
     * alert. A bad resource id or a Context that cannot build a dialog is reported to the bug
     * tracker instead of thrown.
     */
    public static void alert(final Context context, final int message) {
        try {
            alert(context, 0, null, context.getString(message), null);
        } catch (Exception e) {
            GeoopApplication.getBugTraker().logAndSendError(e);
        }
    }

    /**
     * Builds a dialog like the resource-id alert, but setCancelable(false) means back presses and
     * outside touches do not close it, so the user has to pick a button. A value of zero or less
     * for icon, title or message leaves that part out. Buttons are added only when a listener is
     * given, and that one listener gets both clicks and must tell them apart by its which
     * argument.
     */
    public static void alertCancelable(final Context context, final int icon, final int title, final int message, final int ok, final int cancel,
                                       final DialogInterface.OnClickListener listener) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (icon > 0)
            builder.setIcon(icon);
        if (title > 0)
            builder.setTitle(title);
        if (message > 0)
            builder.setMessage(message);
        if (listener != null) {
            builder.setPositiveButton(ok, listener);
            builder.setNegativeButton(cancel, listener);
        }
        builder.setCancelable(false);

        builder.show();
    }

    /**
     * Delegates to the resource-id alert with the app's ok and cancel strings as button labels;
     * the dialog keeps the builder's default cancelable state.
     */
    public static void alertOkCancel(final Context context, final int icon, final int title, final int message,
                                     final DialogInterface.OnClickListener listener) {

        alert(context, icon, title, message, R.string.ok, R.string.cancel, listener);

    }

    /**
     * Same as alertOkCancel but labels the two buttons with the yes and no string resources.
     */
    public static void alertYesNo(Context context, final int icon, final int title, final int message,
                                  DialogInterface.OnClickListener listener) {
        alert(context, icon, title, message, R.string.yes, R.string.no, listener);
    }

    /**
     * Builds a dialog from literal text with fixed English Yes and No labels, both sent to the
     * same listener. Null text shows nothing.
     */
    public static void alertYesNo(Context context, String text, DialogInterface.OnClickListener listener) {
        if (text == null) {
            return;
        }

        new AlertDialog.Builder(context).setIcon(android.R.drawable.alert_light_frame).setMessage(text)
                .setPositiveButton("Yes", listener).setNegativeButton("No", listener).show();
    }

    /**
     * Accepts any pair of non-null values unless both are exactly zero, so (0, 12.5) passes while
     * (0, 0) or a missing value fails. Ranges are not checked.
     */
    public static boolean areCoordinatesOk(Float latitude, Float longitude) {
        return latitude != null && longitude != null && (latitude.floatValue() != 0 || longitude.floatValue() != 0);
    }

    /**
     * Reads the cache preference as a string and parses it into a day count, with "7" used when
     * the key is unset. A stored value that is not a number makes Integer.valueOf throw
     * NumberFormatException.
     */
    public static int calculateOffset() {

        return Integer.valueOf(Preferences.getString(CacheAndSyncPreference.CACHE, GeoopApplication.instance(), "7"));
    }

    /**
     * Reads the same preference key as calculateOffset. A stored value therefore wins over both
     * defaults, and only an unset preference gives 14 here instead of 7.
     */
    public static int calculateTwoWeeksOffset() {

        return Integer.valueOf(Preferences.getString(CacheAndSyncPreference.CACHE, GeoopApplication.instance(), "14"));
    }

    /**
     * ACTION_CALL dials straight away rather than opening the dialer. A null number or activity
     * does nothing. If starting the call throws, for example without CALL_PHONE granted, the error
     * is reported and the permission is requested; the call is retried only from the granted
     * callback.
     */
    public static void callPhone(final String number, final Activity context) {
        if (number != null && context != null) {
            final String numberTel = "tel:" + number.trim();
            try {
                final Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(numberTel));
                callIntent.addCategory(Intent.CATEGORY_DEFAULT);
                context.startActivity(callIntent);
            } catch (final Exception e) {
                GeoopApplication.getBugTraker().logAndSendError(e);
                // On grant the same tel: URI is tried again, and if that still fails a dialog
                // tells the user. Rationale requests are handed to the shared permission helper.
                PermissionsListner.IPermissionsListner permissionsListner = new PermissionsListner.IPermissionsListner() {
                    @Override
                    @SuppressLint("MissingPermission")
                    public void showPermissionGranted(String permissionName) {
                        try {
                            final Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(numberTel));
                            callIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            context.startActivity(callIntent);
                        } catch (final Exception retryException) {
                            // Reporting is wrapped in its own try so that a tracker failure cannot
                            // stop the dialog below from being shown.
                            try {
                                GeoopApplication.getBugTraker().sendError(retryException);
                            } catch (final Exception ex) {
                                Ln.e(e);
                            }
                            new AlertDialog.Builder(context).setTitle(R.string.call_phone_dialog_title)
                                    .setMessage(R.string.call_phone_dialog_message)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, final int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }
                    }

                    @Override
                    public void showPermissionRationale(PermissionToken token) {
                        PermissionsUtilities.showRationalPermissionAlert(context, token);
                    }

                    @Override
                    public void showPermissionDenied(String permissionName, boolean isPermanentlyDenied) {

                    }
                };
                PermissionsUtilities.askForPermissions(context, permissionsListner, Manifest.permission.CALL_PHONE);
            }
        }
    }

    /**
     * Treats zero as unset: it shows the message in a plain alert and returns false so the caller
     * can stop. Any other value, negative ones included, passes.
     */
    public static boolean checkField(final long field, final String message, final Context context) {

        if (field == 0) {
            alert(context, message);
            return false;
        }

        return true;
    }

    /**
     * Prints in UTC with a US locale, so day and month names stay English whatever the device
     * settings, in the RFC 1123 shape used by HTTP date headers with a literal GMT suffix.
     */
    public static String convertJodaDateTimeToRFC1123(final DateTime date) {
        DateTimeFormatter dtf = DateTimeFormat.forPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'");
        DateTimeFormatter formatter = dtf.withZoneUTC().withLocale(Locale.US);

        return formatter.print(date);
    }

    /**
     * Runs subscription work on the io scheduler and delivers items on the main thread, so
     * subscribers may touch views. It returns a new wrapped observable and leaves the argument as
     * it was.
     */
    public static <T> Observable<T> createObservable(@NonNull Observable<T> originalObservable) {
        return originalObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Single counterpart of createObservable, with the same split: work on io, results on the main
     * thread.
     */
    public static <T> Single<T> createSingle(@NonNull Single<T> originalSingle) {
        return originalSingle
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }


    /**
     * Uses the platform's distance calculation on the ellipsoid. Only a one-slot array is passed,
     * which receives the distance in metres; longer arrays would also be given bearings.
     */
    public static float distanceBetweenTwoCoordinatesInMeters(final double lat1, final double lon1, final double lat2, final double lon2) {
        float[] distance = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, distance);
        return distance[0];
    }

    /**
     * Takes epoch seconds, multiplied by 1000 for Calendar. A time today gives "at HH:mm", another
     * day this year "on MMM dd", and any other year "on MMM dd yyyy". Comparisons and formatting
     * use the device's default zone and locale. Any exception yields "Unknown".
     */
    public static String generateShortDate(final long date) {
        try {
            Calendar calendarDate = Calendar.getInstance();
            final Calendar now = Calendar.getInstance();
            calendarDate.setTimeInMillis(date * 1000);
            String dateLabel = "on";
            String dateFormat;
            if (calendarDate.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                    && calendarDate.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
                dateFormat = "HH:mm";
                dateLabel = "at";
            } else if (calendarDate.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
                dateFormat = "MMM dd";
            } else {
                dateFormat = "MMM dd yyyy";
            }
            final SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat);
            return dateLabel + " " + dateFormatter.format(calendarDate.getTime());
        } catch (final Exception ex) {
            return "Unknown";
        }
    }

    /**
     * Returns the dialog without showing it, so the caller must call show(). The OK button does
     * nothing beyond the dismiss that AlertDialog performs on any button press.
     */
    public static Dialog getAlert(Context context, String message) {
        return new AlertDialog.Builder(context).setMessage(message).setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
    }

    /**
     * Splits on every comma without trimming, so "a, b" gives "a" and " b". String.split drops
     * trailing empty pieces, so "a,b," gives two items, but an empty string gives one empty item.
     * Null gives an empty list.
     */
    public static ArrayList<String> getArray(String s) {
        ArrayList<String> toReturn = new ArrayList<String>();
        if (s != null) {
            toReturn.addAll(Arrays.asList(s.split(",")));
        }
        return toReturn;
    }

    /**
     * Downloads and decodes on a new thread, then calls the listener on the main looper. The URL
     * is fetched twice: first reading only the bounds to choose a power-of-two sample size, then
     * decoding at that size. The result is scaled so its longer side equals size and is rotated by
     * the EXIF orientation. On failure the error is only logged or reported and the listener is
     * never called.
     */
    public static void getBitmapFromURL(final String src, final int size, final int orientation, final OnImageLoadedListener listener) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {

                    final float degrees;

                    // Only the three plain rotations are mapped. Flipped, transposed or unknown
                    // orientation values are drawn without rotation.
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            degrees = 90f;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            degrees = 180f;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            degrees = 270f;
                            break;
                        default:
                            degrees = 0f;
                    }

                    final URL url = new URL(src);
                    final URLConnection connection = URLConnectionInstrumentation.openConnection(url.openConnection());
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    // A bounds-only decode fills outWidth and outHeight without allocating pixels.
                    // It still consumes the stream, which is why a second connection is opened for
                    // the real decode.
                    options.inJustDecodeBounds = true;
                    final InputStream boundsStream = connection.getInputStream();
                    try {
                        BitmapFactoryInstrumentation.decodeStream(boundsStream, null, options);
                    } finally {
                        IOUtils.closeQuietly(boundsStream);
                    }
                    int outWidth = options.outWidth;
                    int outHeight = options.outHeight;

                    // halve the sample size until the image would drop below the requested size
                    int samples = 1;
                    // Both halves must stay at or above size, so the shorter side decides. Example
                    // with a 4000x3000 image and size 500: 2000x1500 gives samples 2, 1000x750
                    // gives samples 4, and the loop then stops because 375 < 500.
                    while (outWidth / 2 >= size && outHeight / 2 >= size) {
                        outWidth /= 2;
                        outHeight /= 2;
                        samples *= 2;
                    }

                    final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                    decodeOptions.inSampleSize = samples;
                    // Turns off density scaling so the decoded size depends only on inSampleSize.
                    decodeOptions.inScaled = false;
                    Bitmap bmp;
                    final InputStream imageStream = (URLConnectionInstrumentation.openConnection((new URL(src)).openConnection()))
                            .getInputStream();
                    try {
                        bmp = BitmapFactoryInstrumentation.decodeStream(imageStream, null, decodeOptions);
                    } finally {
                        IOUtils.closeQuietly(imageStream);
                    }

                    final int scaledW = bmp.getWidth();
                    final int scaledH = bmp.getHeight();
                    // Continuing the example, 1000x750 gives a ratio of 1.333, so the width
                    // becomes 500 and the height (int)(500 / 1.333) = 375. For portrait or square
                    // images the height is fixed at size instead. Scale and rotation share one
                    // matrix, so only one extra bitmap is created.
                    if (Math.max(scaledH, scaledW) > size) {
                        final double ratio = (double) scaledW / (double) scaledH;
                        final int newWidth;
                        final int newHeight;
                        if (ratio > 1d) {
                            newHeight = (int) (size / ratio);
                            newWidth = size;
                        } else {
                            newHeight = size;
                            newWidth = (int) (size * ratio);
                        }

                        final float scaleWidth = ((float) newWidth) / scaledW;
                        final float scaleHeight = ((float) newHeight) / scaledH;

                        Matrix matrix = new Matrix();
                        matrix.postScale(scaleWidth, scaleHeight);
                        matrix.postRotate(degrees);
                        bmp = Bitmap.createBitmap(bmp, 0, 0, scaledW, scaledH, matrix, true);
                    } else if (degrees != 0f) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(degrees);
                        bmp = Bitmap.createBitmap(bmp, 0, 0, scaledW, scaledH, matrix, true);
                    }

                    // Copied into a final local because the anonymous Runnable can capture only
                    // final values, and bmp is reassigned above.
                    final Bitmap finalBmp = bmp;

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onImageLoaded(finalBmp);
                        }
                    });
                } catch (IOException e) {
                    Ln.e(e);
                } catch (Exception e) {
                    GeoopApplication.getBugTraker().logAndSendError(e);
                }
            }
        }).start();
    }

    /**
     * Returns the start of today minus the configured day count; with the default of 7 that is
     * midnight seven days back.
     */
    public static DateTime getCacheOffset() {

        int offSet = calculateOffset();
        return getTodayMorningDate().minusDays(offSet);
    }

    /**
     * Parses with an English locale so day and month names match the header format whatever the
     * device language. A parse failure is reported and gives null, as null input does.
     */
    public static Date getDateFromRFC1123DateString(final String rfc1123DateString) {
        if (rfc1123DateString == null) {
            return null;
        }
        Date date = null;
        try {
            final SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.ENGLISH);
            date = sdf.parse(rfc1123DateString);
        } catch (final Exception ex) {
            GeoopApplication.getBugTraker().logAndSendError(ex);
        }
        return date;
    }

    /**
     * Reads the asset txt/<filename>.txt whole into one string using the platform default charset.
     * Any failure is logged and leaves the empty string as the result.
     */
    public static String getFileText(Activity context, String filename) {

        InputStream is = null;
        String text = "";

        try {
            is = context.getAssets().open(("txt/" + filename + ".txt"));
            int size = is.available();
            // Read the entire asset into a local byte buffer.
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            // Convert the buffer into a string.
            text = new String(buffer);
        } catch (Exception e) {
            Ln.e(e);
        } finally {
            IOUtils.closeQuietly(is);
        }
        return text;
    }

    /**
     * Reverses saveToBundle. It builds a blank instance through the constructor that takes
     * IValues, reads the key list stored under the runtime class's simple name plus ".keys", and
     * sets each value with the prefix removed. A null bundle or missing key list gives null. If
     * construction or a setter throws, the error is logged and whatever entity exists by then,
     * possibly null, is returned.
     */
    public static <T> T getFromBundle(Bundle bundle, Class<T> clazz) {
        if (bundle == null) {
            return null;
        }
        Entity entity = null;
        try {
            entity = ((Entity) clazz.getConstructor(IValues.class).newInstance(new Values()));
            String prefix = entity.getClass().getSimpleName() + ".";
            String[] keys = bundle.getStringArray(prefix + "keys");
            if (keys == null) {
                return null;
            }
            for (String key : keys) {
                entity.setValue(key.replace(prefix, ""), bundle.getString(key));
            }
        } catch (Exception e) {
            Ln.e(e);
        }
        return (T) entity;
    }

    /**
     * Normalises the extension, then checks the categories in a fixed order and returns the first
     * match, so " PDF " maps to the pdf icon. An unknown or empty extension falls back to a note
     * icon, using the attachment variant when called from notes or when some unrecognised
     * extension is present.
     */
    public static int getImageResourceIdForFileType(String extension, boolean fromNotesFragment) {

        if (extension != null) {
            extension = extension.trim().toLowerCase();
        }

        if (Utils.isExtensionPDF(extension)) {

            return R.drawable.ext_pdf;
        } else if (Utils.isExtensionWord(extension)) {

            return R.drawable.word;
        } else if (Utils.isExtensionExcel(extension)) {

            return R.drawable.xls;
        } else if (Utils.isExtensionPowerPoint(extension)) {

            return R.drawable.ppt;
        } else if (Utils.isExtensionZip(extension)) {

            return R.drawable.ext_zip;
        } else if (Utils.isExtensionASF(extension)) {

            return R.drawable.ext_asf;
        } else if (Utils.isExtensionTxt(extension)) {

            return R.drawable.ext_txt;
        } else if (Utils.isExtensionAnImage(extension)) {

            return R.drawable.ext_jpg;
        } else if (Utils.isExtensionAudio(extension)) {

            return R.drawable.ic_audio_note;
        } else {

            if (fromNotesFragment || !TextUtils.isEmpty(extension)) {
                return R.drawable.icon_note_attachment;
            } else {

                return R.drawable.icon_note;
            }
        }

    }

    /**
     * Hashes the ASCII bytes of the input and hex-encodes the 16-byte digest as 32 lowercase
     * characters. If hashing fails, the error is reported and the input itself is returned
     * unchanged.
     */
    public static String getMd5(String input) {
        try {
            final MessageDigest m = MessageDigest.getInstance("MD5");
            final byte[] data = EncodingUtils.getAsciiBytes(input);
            m.update(data, 0, data.length);
            return toHex(m.digest());
        } catch (final Exception e) {
            GeoopApplication.getBugTraker().logAndSendError(e);
        }
        return input;
    }

    /**
     * Multiplies by the display density and truncates toward zero, so 150 dip at density 2.0 gives
     * 300 px and 1.3 dip at 1.5 gives 1.
     */
    public static int getPxFromDip(float dip, Resources res) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, res.getDisplayMetrics());
    }

    /**
     * Skips the first four frames that getStackTrace returns and lists the rest, one tab-indented
     * frame per line, after a fixed header.
     */
    public static String getStackTrace() {
        String stackTrace = "Stack Trace: \n";
        int i = 0;
        StackTraceElement[] t = Thread.currentThread().getStackTrace();
        for (StackTraceElement stackTraceElement : t) {
            if (i++ >= 4) {
                stackTrace += "\t" + stackTraceElement + "\n";
            }
        }
        return stackTrace;
    }

    /**
     * Returns null instead of throwing when the id is missing or the context is null, so callers
     * must handle null.
     */
    public static String getString(int id, Context context) {
        try {
            return context.getResources().getString(id);
        } catch (Exception ex) {
            Ln.e(ex);
            return null;
        }
    }

    /**
     * A zero or negative length gives an empty string; 3 and '*' give "***".
     */
    public static String getStringWithLengthAndFilledWithCharacter(final int length, final char character) {
        if (length > 0) {
            final char[] chars = new char[length];
            Arrays.fill(chars, character);
            return new String(chars);
        }
        return "";
    }

    /**
     * Clears hour, minute, second and millisecond in turn on the current time, keeping the default
     * zone, which gives the start of today.
     */
    public static DateTime getTodayMorningDate() {

        return DateTime.now().withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
    }

    /**
     * Same as getCacheOffset, but uses the 14-day default from calculateTwoWeeksOffset.
     */
    public static DateTime getTwoWeeksCacheOffset() {

        int offSet = calculateTwoWeeksOffset();
        return getTodayMorningDate().minusDays(offSet);
    }

    /**
     * Reads the installed package's versionCode; 0 is returned when the package info cannot be
     * found.
     */
    public static int getVersionCode() {
        Context context = GeoopApplication.instance();
        int version = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Ln.e(e);
        }
        return version;
    }

    /**
     * Gives "v <versionName> <BUILD_PHASE>". On lookup failure the "v" part is dropped and only a
     * leading space and the build phase remain.
     */
    public static String getVersionName() {
        String version;
        Context context = GeoopApplication.instance();
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = "v " + packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Ln.e(e);
            version = "";
        }
        return version + " " + GeoopApplication.BUILD_PHASE;
    }

    /**
     * Needs the focused view for its window token, so with no activity or no focused view nothing
     * is hidden. Errors from the input service are only logged.
     */
    public static void hideKeyboard(final Activity context) {
        if (context != null) {
            final View currentFocus = context.getCurrentFocus();
            if (currentFocus != null) {
                try {
                    final InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 2);
                } catch (final Exception ex) {
                    Ln.e(ex);
                }
            }
        }
    }

    /**
     * Returns true at the first header whose name or value contains "gzip", matched case
     * sensitively and whatever the header is. An empty array gives false.
     */
    public static boolean isContentCompressed(final Header[] headers) {
        boolean contentEncodingGzip = false;
        for (final Header header : headers) {
            if (header.getName().contains("gzip") || header.getValue().contains("gzip")) {
                contentEncodingGzip = true;
                break;
            }
        }
        return contentEncodingGzip;
    }

    /**
     * Counts the spinner as empty when nothing is selected. In that case it shows an Error dialog
     * as a side effect and returns true so the caller can stop.
     */
    public static boolean isEmpty(Context activity, Spinner view, String msg) {
        if (view.getSelectedItemId() == Spinner.INVALID_ROW_ID) {
            new AlertDialog.Builder(activity).setMessage(msg).setTitle("Error").setPositiveButton("OK", null).show();
            return true;
        }

        return false;
    }

    /**
     * Besides null and empty, the texts "null" and "No Address" in any case count as empty, so
     * setText, checkField and validateValue treat them like missing values. A string of only
     * spaces is not empty.
     */
    public static boolean isEmpty(String value) {
        return (value == null || value.length() == 0 || value.equalsIgnoreCase("null") || value.equalsIgnoreCase("No Address"));
    }

    /**
     * Each isExtension check trims, lower-cases and then needs the whole string to match one of
     * its alternatives, so "pdf" matches but "mypdf" or "pdf.bak" do not. Null or empty returns
     * false.
     */
    public static boolean isExtensionASF(String extension) {
        return !TextUtils.isEmpty(extension) && extension.trim().toLowerCase().matches("asf");
    }

    /**
     * heic is listed, so it gets the image icon like jpg and png.
     */
    public static boolean isExtensionAnImage(String extension) {
        return !TextUtils.isEmpty(extension) && extension.trim().toLowerCase().matches("jpg|png|gif|jpeg|heic");
    }

    /**
     * 3gpp is listed but 3gp is not, so a 3gp file is not classed as audio.
     */
    public static boolean isExtensionAudio(String extension) {
        return !TextUtils.isEmpty(extension) && extension.trim().toLowerCase().matches("mp3|wav|mpa|3gpp|m4a");
    }

    public static boolean isExtensionExcel(String extension) {
        return !TextUtils.isEmpty(extension) && extension.trim().toLowerCase().matches("xls|xlt|xlm|xlsx|xlsm|xltx|xltm");
    }

    public static boolean isExtensionPDF(String extension) {
        return !TextUtils.isEmpty(extension) && extension.trim().toLowerCase().matches("pdf");
    }

    public static boolean isExtensionPowerPoint(String extension) {
        return !TextUtils.isEmpty(extension) && extension.trim().toLowerCase().matches("ppt|pot|pps");
    }

    public static boolean isExtensionTxt(String extension) {
        return !TextUtils.isEmpty(extension) && extension.trim().toLowerCase().matches("txt");
    }

    public static boolean isExtensionWord(String extension) {
        return !TextUtils.isEmpty(extension) && extension.trim().toLowerCase().matches("dot|doc|docx|docm|dotx|dotm|docb");

    }

    public static boolean isExtensionZip(String extension) {
        return !TextUtils.isEmpty(extension) && extension.trim().toLowerCase().matches("zip");

    }

    /**
     * True when the id is below the threshold read as milliseconds.
     */
    public static boolean isIDServerID_Millis(long id) {
        return id < MADE_UP_2012_TIME_CONSTANT_IN_MILLIS;
    }

    /**
     * Same test for ids in seconds; the threshold is cut with integer division by 1000, which
     * drops its last three digits.
     */
    public static boolean isIDServerID_Seconds(long id) {
        return id < (MADE_UP_2012_TIME_CONSTANT_IN_MILLIS / 1000);
    }

    /**
     * A null location is invalid; otherwise the coordinate check decides.
     */
    public static boolean isLocationValid(final Location location) {
        return location != null && isLocationValid(location.getLatitude(), location.getLongitude());
    }

    /**
     * Only the exact (0, 0) pair is rejected, and each rejection also shows a toast listing both
     * values.
     */
    public static boolean isLocationValid(final double latitude, final double longitude) {
        final boolean valid = (latitude != 0 || longitude != 0);
        if (!valid) {
            Utils.say("This coordinates don't appear to contain a valid location:" + "\nlatitude: " + latitude + "\nlongitude: " + longitude);
        }
        return valid;
    }

    /**
     * Needs a session and a logged user. After that any one of three grants is enough: the
     * delete-notes permission check, an admin user, or a user whose id matches the note's user. A
     * missing session is reported to the bug tracker and yields false.
     */
    public static boolean isLoggedUserAbleToDeleteNotes(final Note note) {

        boolean userHasPermission = false;
        final GeoopSession geoopSession = GeoopSession.getInstance();
        if (geoopSession != null) {
            final LoggedUser loggedUser = geoopSession.getLoggedUser();
            if (loggedUser != null) {
                userHasPermission = doesLoggedUserHaveTheDeleteNotesPermission() || loggedUser.isAdmin()
                        || (note != null && loggedUser.getId() == note.getUser());
            }
        } else {
            GeoopApplication.getBugTraker().logAndSendError(new BugTracker.ManualDebugException("isLoggedUserAbleToDeleteNotes --> geoopSession == null"));
        }

        return userHasPermission;
    }

    /**
     * False when there is no session or no logged user; otherwise the user's own flag decides.
     */
    public static boolean isLoggedUserIntegratedWithQuickBooks() {

        final GeoopSession geoopSession = GeoopSession.getInstance();
        if (geoopSession != null) {
            LoggedUser loggedUser = geoopSession.getLoggedUser();
            if (loggedUser != null) {
                return loggedUser.hasQuickBooks();
            }
        }
        return false;
    }

    /**
     * Same null handling as isLoggedUserIntegratedWithQuickBooks, but reads the plus flag.
     */
    public static boolean isLoggedUserIntegratedWithQuickBooksPlus() {

        final GeoopSession geoopSession = GeoopSession.getInstance();
        if (geoopSession != null) {
            LoggedUser loggedUser = geoopSession.getLoggedUser();
            if (loggedUser != null) {
                return loggedUser.hasQuickBooksPlus();
            }
        }
        return false;
    }

    /**
     * Same null handling again; it reads the flag that decides whether the estimate button is
     * hidden.
     */
    public static boolean isLoggedUserIntegratedWithQuickBooksPlusHideEstimateButton() {

        final GeoopSession geoopSession = GeoopSession.getInstance();
        if (geoopSession != null) {
            LoggedUser loggedUser = geoopSession.getLoggedUser();
            if (loggedUser != null) {
                return loggedUser.hasQuickBooksPlusHideEstimate();
            }
        }
        return false;
    }

    /**
     * An empty list returns emptyValue. Otherwise the separator goes only between items, so [a, b,
     * c] with ", " gives "a, b, c", and a null item becomes the text "null". A null list throws.
     */
    public static String join(List<String> list, String separator, String emptyValue) {
        if (list.isEmpty()) {
            return emptyValue;
        }
        int size = list.size();
        if (size == 0) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        result.append(list.get(0));
        for (int i = 1; i < size; i++) {
            result.append(separator);
            result.append(list.get(i));
        }
        return result.toString();
    }

    /**
     * Takes longitude first but writes the query as latitude,longitude. A (0, 0) pair opens
     * nothing and shows the invalid-location toast. If no app handles the navigation URI,
     * startActivity throws and a dialog explains.
     */
    public static void navigateTo(final Context context, final double longitude, final double latitude) {
        try {
            if (isLocationValid(latitude, longitude)) {
                final String uri = "google.navigation:q=" + String.valueOf(latitude) + "," + String.valueOf(longitude);
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
            }
        } catch (final Exception e) {
            new AlertDialog.Builder(context).setMessage(R.string.no_gmaps).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.dismiss();
                }
            }).show();
        }
    }

    /**
     * After trimming and lower-casing, everything except "0" and "false" reads as true, so "no" or
     * "off" give true. Null or empty gives false.
     */
    public static boolean parseBooleanFromString(String value) {
        boolean result = false;

        if (!TextUtils.isEmpty(value)) {
            value = value.trim().toLowerCase(Locale.UK);
            result = !value.equals("0") && !value.equals("false");
        }

        return result;
    }

    /**
     * Always queues the runnable, even on the main thread, so it runs after the current work
     * instead of at once.
     */
    public static void postOnUI(final Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Reads the whole raw resource into a string, or returns null when reading throws IOException.
     * A missing id raises Resources.NotFoundException, a runtime exception, which is not caught
     * here.
     */
    public static String readRawTextFile(Context ctx, int resId) {
        String content = null;
        try {
            final InputStream rawStream = ctx.getResources().openRawResource(resId);
            try {
                content = IOUtils.toString(rawStream);
            } finally {
                IOUtils.closeQuietly(rawStream);
            }
        } catch (IOException e) {
            GeoopApplication.getBugTraker().logAndSendError(e);
        }
        return content;
    }

    /**
     * Writes each value as a string under the simple class name, a dot and its key, then stores
     * the list of written keys under the prefix plus "keys" so getFromBundle knows what to read
     * back. Two entities of the same class in one bundle would write to the same keys. Returns the
     * same bundle, or null when either argument is null.
     */
    public static Bundle saveToBundle(Entity entity, Bundle bundle) {
        if (entity == null || bundle == null) {
            return null;
        }

        String prefix = entity.getClass().getSimpleName() + ".";
        Iterable<IValue> values = entity.getValues();
        ArrayList<String> keys = new ArrayList<>();
        for (IValue value : values) {
            String key = (prefix + value.getKey());
            bundle.putString(key, value.getValue());
            keys.add(key);
        }
        String[] keysArray = keys.toArray(new String[keys.size()]);
        bundle.putStringArray(prefix + "keys", keysArray);

        return bundle;
    }

    /**
     * Resolves the text through the application context, so no activity is needed. An unknown id
     * is reported and nothing is shown.
     */
    public static void say(final int message) {
        String txt = null;
        try {

            final Context context = GeoopApplication.instance();
            txt = context.getResources().getString(message);

        } catch (final Exception e) {
            GeoopApplication.getBugTraker().logAndSendError(e);
        }
        if (!TextUtils.isEmpty(txt)) {
            say(txt);
        }
    }

    /**
     * Can be called from background threads because the toast is built on the main looper through
     * postOnUI, using the application context so no activity is held.
     */
    public static void say(final String txt) {
        postOnUI(new Runnable() {
            @Override
            public void run() {

                Toast.makeText(GeoopApplication.instance(), txt, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reads the view's screen position right away, on the calling thread. The toast is then placed
     * with its left edge 150 dip left of the view and 2 dip below its top; a view at x 400 px with
     * density 2 puts the toast at x 100.
     */
    public static void say(final String txt, final View view) {
        final int[] location = new int[2];
        view.getLocationOnScreen(location);

        postOnUI(new Runnable() {
            @Override
            public void run() {

                Toast toast = Toast.makeText(GeoopApplication.instance(), txt, Toast.LENGTH_SHORT);
                int x = location[0] - Utils.getPxFromDip(150, GeoopApplication.instance().getResources());
                int y = location[1];

                toast.setGravity(Gravity.TOP | Gravity.LEFT, x, y + Utils.getPxFromDip(2, GeoopApplication.instance().getResources()));
                toast.show();
            }
        });
    }

    /**
     * ACTION_SENDTO with a mailto: URI offers only apps that handle mail addresses. A null email
     * throws inside the try, as a missing app does, and shows the same dialog.
     */
    public static void sendEmail(final String email, final Activity context) {
        try {
            final String uri = "mailto:" + email.trim();
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse(uri));
            emailIntent.addCategory(Intent.CATEGORY_DEFAULT);
            context.startActivity(emailIntent);
        } catch (final Exception e) {
            new AlertDialog.Builder(context).setTitle(R.string.email_dialog_title).setMessage(R.string.email_dialog_message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    /**
     * Only opens the SMS dialog through DialogUtils; the ids and phone are passed unchanged to
     * SendSMSDialog.newInstance.
     */
    public static void sendSms(final long jobId,
                               final long propertyId,
                               final long overriddenContactId,
                               final String alternMobilePhone,
                               final FragmentManager fragmentManager) {

        DialogUtils.hideAndShow(fragmentManager, SendSMSDialog.newInstance(jobId,
                propertyId,
                overriddenContactId,
                alternMobilePhone));
    }

    /**
     * Shows or hides the text view and every related view together, based on isEmpty, so
     * placeholder values like "null" hide the whole row. Returns whether the value was shown. A
     * null text view is skipped, but the related views still change.
     */
    public static boolean setText(String value, TextView textView, View... relatedViews) {
        boolean result;
        if (isEmpty(value)) {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }

            if (relatedViews != null) {
                for (View relatedView : relatedViews) {
                    relatedView.setVisibility(View.GONE);
                }
            }
            result = false;
        } else {
            if (textView != null) {
                textView.setText(value);
                textView.setVisibility(View.VISIBLE);
            }

            if (relatedViews != null) {
                for (View relatedView : relatedViews) {
                    relatedView.setVisibility(View.VISIBLE);
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * Asks for the keyboard for the current focus with SHOW_IMPLICIT, a request the system may
     * ignore. Errors are only logged.
     */
    public static void showKeyboard(final Activity context) {
        if (context != null) {
            try {
                final InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.showSoftInput(context.getCurrentFocus(), InputMethodManager.SHOW_IMPLICIT);
            } catch (final Exception ex) {
                Ln.e(ex);
            }
        }
    }

    /**
     * Shows msg with the platform alert icon and an "Error" title through the private string
     * alert.
     */
    public static void showValidationErrorMessage(String msg, Context activity) {
        alert(activity, android.R.drawable.ic_dialog_alert, "Error", msg);
    }

    /**
     * Returns early without error if the thread is interrupted.
     */
    public static void sleep(final int millis) {
        try {
            Thread.currentThread().sleep(millis);
        } catch (final Exception ex) {
        }
    }

    /**
     * Adds a comma after every item, the last one included, so [a, b] gives "a,b,"; getArray drops
     * that trailing empty piece when splitting back. A null list gives "".
     */
    public static String toCommaSeparated(ArrayList<String> list) {
        StringBuilder result = new StringBuilder();
        if (list != null) {
            for (String value : list) {
                result.append(value);
                result.append(",");
            }
        }
        return result.toString();
    }

    /**
     * The width in the format is twice the byte count, so each byte gets two hex digits and
     * leading zero bytes are kept; 16 bytes give %032x. The signum of 1 makes BigInteger treat the
     * bytes as positive.
     */
    private static String toHex(byte[] bytes) {
        BigInteger bi = new BigInteger(1, bytes);
        return String.format("%0" + (bytes.length << 1) + "x", bi);
    }

    /**
     * Uses Float's own string form, so 12.5f gives "12.5" and 3f gives "3.0"; null gives "".
     */
    public static String transformUnitCostIntoString(Float unitCost) {
        return unitCost != null ? String.valueOf(unitCost) : "";
    }

    /**
     * Acts only when the address lacks usable coordinates and a geocoder backend is present. The
     * call blocks the calling thread while it looks up. The first result sets latitude, longitude
     * and an accuracy of 2, and fills the postcode only if it was empty. An IOException is
     * printed; other errors are reported.
     */
    public static void tryGeoCodeAddress(final Address address) {

        try {
            if (address != null &&
                    (!areCoordinatesOk(address.getLatitude(), address.getLongitude()))) {

                // if coordinates are not present, try to geocode the address
                if (Geocoder.isPresent()) {
                    // Non-empty parts are collected in the order line1, line2, city, postcode,
                    // state; an address with none gives an empty query.
                    ArrayList<String> fields = new ArrayList<>();
                    if (!TextUtils.isEmpty(address.getLine1())) {
                        fields.add(address.getLine1());
                    }

                    if (!TextUtils.isEmpty(address.getLine2())) {
                        fields.add(address.getLine2());
                    }

                    if (!TextUtils.isEmpty(address.getCity())) {
                        fields.add(address.getCity());
                    }

                    if (!TextUtils.isEmpty(address.getPostcode())) {
                        fields.add(address.getPostcode());
                    }

                    if (!TextUtils.isEmpty(address.getState())) {
                        fields.add(address.getState());
                    }

                    Geocoder coder = new Geocoder(GeoopApplication.instance(), Locale.getDefault());
                    List<android.location.Address> coordinates;
                    try {
                        // At most one result is requested, and the parts are joined with a comma
                        // and two spaces.
                        coordinates = coder.getFromLocationName(Utils.join(fields, ",  ", ""), 1);

                        if (coordinates.size() > 0) {
                            android.location.Address location = coordinates.get(0);
                            address.setLatitude((float) location.getLatitude());
                            address.setLongitude((float) location.getLongitude());
                            address.setGeocodeAccuracy(2);

                            if (TextUtils.isEmpty(address.getPostcode())) {
                                address.setPostcode(location.getPostalCode());
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (final Exception ex) {
            GeoopApplication.getBugTraker().logAndSendError(ex);
        }
    }

    /**
     * True as soon as one box is checked; passing no boxes returns false.
     */
    public static boolean validateAtLeastOneCheckBoxIsSelected(final CheckBox... checkBoxes) {
        for (final CheckBox checkBox : checkBoxes) {
            if (checkBox.isChecked()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The empty check runs first, so a blank field shows the empty message rather than a format
     * message. The first failing validator's message becomes the field error, and false is
     * returned.
     */
    public static boolean validateEmail(final EditText editText) {

        // Reset errors.
        editText.setError(null);

        final CharSequence emailEdit = editText.getText();

        EmptyValidator emptyValidator = new EmptyValidator();
        if (!emptyValidator.validate(emailEdit.toString())) {
            editText.setError(emptyValidator.getErrorMessage());
            return false;
        } else {

            EmailValidator emailValidator = new EmailValidator();
            if (!emailValidator.validate(emailEdit.toString())) {
                editText.setError(emailValidator.getErrorMessage());
                return false;
            }
        }

        return true;
    }

    /**
     * Clears any earlier error, then sets the empty validator's message and returns false when the
     * text fails.
     */
    public static boolean validateEmptyField(final EditText editText) {

        // Reset errors.
        editText.setError(null);

        final CharSequence editTextCharSequence = editText.getText();

        EmptyValidator emptyValidator = new EmptyValidator();
        if (!emptyValidator.validate(editTextCharSequence.toString())) {
            editText.setError(emptyValidator.getErrorMessage());
            return false;
        }

        return true;
    }

    /**
     * Core builder for resource-id dialogs, used by alertOkCancel and alertYesNo. Ids of zero or
     * less are left out, and both buttons exist only when a listener is given, which then receives
     * both clicks. Unlike alertCancelable, it keeps the builder's default cancelable state.
     */
    public static void alert(final Context context, final int icon, final int title, final int message, final int ok, final int cancel,
                             final DialogInterface.OnClickListener listener) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (icon > 0)
            builder.setIcon(icon);
        if (title > 0)
            builder.setTitle(title);
        if (message > 0)
            builder.setMessage(message);
        if (listener != null) {
            builder.setPositiveButton(ok, listener);
            builder.setNegativeButton(cancel, listener);
        }

        builder.show();
    }

    /**
     * A float is valid when it is not zero; negative values count as valid.
     */
    public static boolean validateValue(float value) {
        return value != 0;
    }

    public static boolean validateValue(Object value) {
        return value != null;
    }

    /**
     * Resolves the message id first. If that lookup fails, the alert still shows with its Error
     * title but no message.
     */
    public static boolean checkField(String field, int message, Context context) {
        return Utils.checkField(field, getString(message, context), context);

    }

    /**
     * Uses isEmpty(String), so "null" and "No Address" fail too. A failure shows an Error alert
     * with the alert icon and returns false.
     */
    public static boolean checkField(String field, String message, Context context) {

        if (Utils.isEmpty(field)) {

            alert(context, android.R.drawable.ic_dialog_alert, "Error", message);
            return false;
        }

        return true;
    }

    /**
     * Only zero-length text counts as empty; spaces pass. An empty view shows an Error dialog and
     * returns true.
     */
    public static boolean isEmpty(Context activity, TextView view, String msg) {
        if (view.getText() == null || view.getText().length() == 0) {
            new AlertDialog.Builder(activity).setTitle("Error").setMessage(msg).setPositiveButton("OK", null).show();
            return true;
        }

        return false;
    }

    /**
     * No icon or title, so an empty message makes the private alert show nothing.
     */
    public static void alert(final Context context, final String message) {
        alert(context, 0, null, message, null);
    }

    public static void alert(final Context context, final int icon, final String title, final String message) {
        alert(context, icon, title, message, null);
    }

    /**
     * The runnable runs only when OK is pressed, not when the dialog is cancelled with back.
     */
    public static void alert(final Context context, final String message, final Runnable runnable) {
        alert(context, android.R.drawable.ic_dialog_info, null, message, runnable);
    }

    /**
     * Negation of isEmpty(String), so the same placeholder texts are rejected.
     */
    public static boolean validateValue(String value) {
        return !Utils.isEmpty(value);
    }

    /**
     * TextView version of validateEmptyField, with the same clear-then-validate steps.
     */
    public static boolean validateEmptyField(final TextView textView) {

        // Reset errors.
        textView.setError(null);

        final CharSequence editTextCharSequence = textView.getText();

        EmptyValidator emptyValidator = new EmptyValidator();
        if (!emptyValidator.validate(editTextCharSequence.toString())) {
            textView.setError(emptyValidator.getErrorMessage());
            return false;
        }

        return true;
    }

    /**
     * Shows nothing when title, message and icon are all absent. Otherwise each present part is
     * set, a single OK button runs the optional runnable, and builder errors are reported rather
     * than thrown.
     */
    private static void alert(final Context context, final int icon, final String title, final String message, final Runnable runnable) {

        if (!(TextUtils.isEmpty(title) && TextUtils.isEmpty(message) && icon <= 0)) {
            try {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                if (icon > 0)
                    builder.setIcon(icon);

                if (!TextUtils.isEmpty(title))
                    builder.setTitle(title);

                if (!TextUtils.isEmpty(message))
                    builder.setMessage(message);

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        if (runnable != null) {
                            runnable.run();
                        }
                    }
                });

                builder.show();

            } catch (Exception e) {
                GeoopApplication.getBugTraker().logAndSendError(e);
            }
        }
    }

    /**
     * Puts the address text into the query as given. An empty address does nothing, and a missing
     * navigation app leads to the same dialog as the coordinate version.
     */
    public static void navigateTo(final Context context, final String address) {
        try {
            if (!Strings.isEmpty(address)) {
                final String uri = "google.navigation:q=" + address;
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
            }
        } catch (final Exception e) {
            new AlertDialog.Builder(context).setMessage(R.string.no_gmaps).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.dismiss();
                }
            }).show();
        }
    }

    public static boolean doesLoggedUserHaveTheDeleteNotesPermission() {
        return true;
    }

    /**
     * Callback for getBitmapFromURL. It is invoked on the main thread with the scaled and rotated
     * bitmap, and is not called when loading fails.
     */
    public interface OnImageLoadedListener {
        void onImageLoaded(Bitmap b);
    }
}
