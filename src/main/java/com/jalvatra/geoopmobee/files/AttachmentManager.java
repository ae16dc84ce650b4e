/*
 * Downloads attachments from URLs into the app's external downloads directory and hands out File
 * objects there. One process-wide instance, built from the first Context given to getInstance,
 * owns that directory, and the directory is resolved again before files are created.
 * downloadAttachment works on a new thread: it chooses a name from the Content-Disposition header
 * or the caller's hint, skips the transfer when a copy of the same size is already on disk, and
 * otherwise streams into a .part file that is then renamed onto the target. Progress and message
 * updates go through a main-looper Handler to an optional ProgressDialog, and listener callbacks
 * are posted to that same Handler.
 */
package com.jalvatra.geoopmobee.files;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.utils.UtilNetwork;
import com.jalvatra.geoopmobee.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URLConnection;

import roboguice.util.Ln;

public class AttachmentManager {

    private static final String ATTACHMENTS_FOLDER = "attachments";

    /**
     * Error codes passed to OnDownloadListener.onDownloadError; downloadAttachment picks one for
     * each kind of failure.
     */
    public static final int EC_NETWORK_ISSUES = 0;

    public static final int EC_MALFORMED_URL = 1;

    public static final int EC_SD_CARD_NOT_MOUNTED = 2;

    public static final int EC_UNKNOWN = 3;

    /**
     * Dialog of the most recent downloadAttachment call, or null when that call asked for none.
     * The Handler and the download thread both read it, and each new call replaces it.
     */
    private ProgressDialog dialog;

    /**
     * Callbacks from downloadAttachment. Each one is posted to the main-looper Handler, so it runs
     * on the main thread. With a null listener, every notify method returns without doing
     * anything.
     */
    public interface OnDownloadListener {

        public void onDownloadError(int errorCode);

        public void onDownloadFinished(Uri uri, File file);

        /**
         * contentLength is the header value, or -1 when the server sent none. This fires only when
         * bytes are actually transferred, not when an existing copy is reused.
         */
        public void onDownloadStarted(Uri uri, int contentLength);
    }

    private final Context mContext;

    private static File mExternalFilesDir;

    /**
     * Directory that every attachment file is created in. It is set to the external downloads
     * directory by createAttachmentsDirectoryIfNotExists and is null when getExternalFilesDir
     * returns null.
     */
    private static File mAttachmentsDirPictures;

    private static File mAttachmentsDirFiles;

    private static AttachmentManager sInstance;

    private AttachmentManager(Context context) {
        mContext = context;

    }

    /**
     * Points mAttachmentsDirPictures at the app's external downloads directory and creates that
     * directory if needed. Returns false when the directory is null or mkdirs fails. It reads
     * sInstance, so getInstance must have built the instance first.
     */
    private static boolean createAttachmentsDirectoryIfNotExists() {
        mAttachmentsDirPictures = sInstance.mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (mAttachmentsDirPictures == null) {
            return false;
        }
        if (!mAttachmentsDirPictures.exists()) {
            return mAttachmentsDirPictures.mkdirs();
        }
        return true;
    }

    /**
     * Returns the external storage directory. When that lookup throws (the error is logged to the
     * bug tracker) or gives null, it returns a File for the fallback path instead.
     */
    private static File getDirectory(String fallback) {
        File f = null;
        try {
            f = Environment.getExternalStorageDirectory();
        } catch (Exception e) {
            GeoopApplication.getBugTraker().logAndSendError(e);
        }
        if (f == null) {
            f = new File(fallback);
        }
        return f;
    }

    /**
     * Takes the quoted text after the first semicolon. For example, attachment;
     * filename="report.pdf" gives split[1] = filename="report.pdf" with a leading space, so the
     * first quote is at index 10 and the result is report.pdf. A null header throws inside the
     * try, and the method returns an empty name.
     */
    private static String getFileNameFromContentDisposition(String contentDisposition) {
        String fileName = "";
        try {
            String[] split = contentDisposition.split(";");

            if (split.length < 2)
                return fileName;

            String name = split[1];
            int ind0 = name.indexOf("\"");
            int ind1 = name.lastIndexOf("\"");

            // A quote at index 0, or a single quote (lastIndexOf equals indexOf), yields no name.
            if (ind0 <= 0 || ind1 <= ind0) {
                fileName = "";
            } else {
                // getName keeps only the last path segment, so ../x.pdf becomes x.pdf; a bare . or
                // .. is rejected.
                fileName = new File(name.substring(ind0 + 1, ind1)).getName();
                if (fileName.equals(".") || fileName.equals("..")) {
                    fileName = "";
                }
            }
        } catch (Exception e) {
            Ln.e(e);
        }
        return fileName;
    }

    /**
     * The Context from the first call is kept in the static instance and later contexts are
     * ignored, but the directory is resolved again on every call.
     */
    public static AttachmentManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AttachmentManager(context);
        }
        createAttachmentsDirectoryIfNotExists();
        return sInstance;
    }

    private static final int SET_PROGRESS = 0;

    private static final int SET_MESSAGE = 1;

    private final Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(android.os.Message msg) {
            // No progress dialog is shown for this download
            if (dialog == null) {
                return;
            }
            switch (msg.what) {
                case SET_PROGRESS:
                    int increment = msg.arg1;
                    int max = msg.arg2;
                    // A negative max (unknown length) leaves the dialog's max unchanged and
                    // disables the dismiss check. With a length of 20000 read as 8024+8024+3952,
                    // progress reaches 20000 and the dialog is dismissed.
                    if (max >= 0 && dialog.getMax() != max) {
                        dialog.setMax(max);
                    }
                    dialog.incrementProgressBy(increment);
                    if (max >= 0 && dialog.getProgress() >= dialog.getMax()) {
                        dialog.dismiss();
                    }
                    break;
                case SET_MESSAGE:
                    // Captured so the posted Runnable updates this dialog even if the field is
                    // replaced before the Runnable runs; arg1 holds a string resource id.
                    final ProgressDialog messageDialog = dialog;
                    Utils.postOnUI(new Runnable() {

                        @Override
                        public void run() {
                            String message = mContext.getString(msg.arg1);
                            messageDialog.setMessage(message);

                        }
                    });
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The notify methods post to the given Handler, so listener code runs on that Handler's
     * looper, which is the main one here.
     */
    private void notifyDownloadError(Handler handler, final OnDownloadListener listener, final int errorCode) {
        if (listener == null)
            return;
        handler.post(new Runnable() {

            @Override
            public void run() {
                listener.onDownloadError(errorCode);
            }
        });

    }

    private void notifyDownloadFinished(Handler handler, final OnDownloadListener listener, final Uri uri, final File file) {
        if (listener == null)
            return;
        handler.post(new Runnable() {

            @Override
            public void run() {
                listener.onDownloadFinished(uri, file);
            }
        });
    }

    private void notifyDownloadStarted(Handler handler, final OnDownloadListener listener, final Uri uri,
            final int contentLenght) {
        if (listener == null)
            return;
        handler.post(new Runnable() {

            @Override
            public void run() {
                listener.onDownloadStarted(uri, contentLenght);
            }
        });
    }

    /**
     * Creates an empty file of this name in the attachments directory, deleting any existing one
     * first. Exceptions are logged and the File is returned anyway, so it may not exist. If the
     * directory is null, the File is built from the name alone.
     */
    public File createFileInExternalDir(String name) {
        File f = null;
        createAttachmentsDirectoryIfNotExists();
        try {
            f = new File(mAttachmentsDirPictures, name);
            if (f.exists()) {
                f.delete();
            }
            f.createNewFile();
        } catch (Exception e) {
            Ln.e(e);
        }
        return f;
    }

    /**
     * Returns false when the file is absent, and otherwise the result of the delete.
     */
    public boolean delete(String filename) {
        File file = new File(mAttachmentsDirPictures, filename);
        if (file.exists()) {
            return file.delete();
        }
        return false;
    }

    /**
     * The dialog is created and shown on the calling thread before the worker starts, so this call
     * belongs on the UI thread when showProgressDialog is true. All network and file work then
     * runs on a new Thread.
     */
    public void downloadAttachment(final String urlSource, final String hintFilename, final Context context,
            final boolean showProgressDialog, final OnDownloadListener listener) {

        if (showProgressDialog) {
            dialog = new ProgressDialog(context);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMessage("Fetching file...");
            dialog.show();
        } else {
            dialog = null;
        }

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                File file = null;
                Uri uri = null;
                try {
                    try {
                        int contentLenght = -1;
                        // 10000 is passed to UtilNetwork as its timeout argument.
                        URLConnection conn = UtilNetwork.getCustomURLConnection(urlSource, 10000);
                        String disposition = conn.getHeaderField("Content-Disposition");
                        contentLenght = conn.getContentLength();
                        String filename = getFileNameFromContentDisposition(disposition);
                        // An empty header name, including the one returned for a missing header,
                        // makes the hint the file name.
                        filename = filename.equals("") ? hintFilename : filename;
                        // getAttachment creates an empty file if none exists and returns null only
                        // for a null name. Here that means no header name and a null hint.
                        file = getAttachment(filename);
                        if (file == null) {
                            notifyDownloadError(handler, listener, EC_SD_CARD_NOT_MOUNTED);
                            return;
                        }

                        uri = Uri.fromFile(file);
                        // The download is skipped only when the length is known and the file on
                        // disk already has exactly that many bytes. For example, a cached
                        // 20000-byte file with a reported length of 20000 is reused.
                        if (contentLenght == -1 || file.length() != contentLenght) {
                            Message message = handler.obtainMessage();
                            message.arg1 = R.string.progress_downloading;
                            message.what = SET_MESSAGE;
                            handler.dispatchMessage(message);
                            message = handler.obtainMessage();
                            message.arg1 = 0;
                            message.arg2 = contentLenght;
                            message.what = SET_PROGRESS;
                            handler.dispatchMessage(message);
                            // Bytes go to a sibling .part file, so the target keeps its previous
                            // content until a complete download replaces it through renameTo.
                            File partial = new File(file.getPath() + ".part");
                            OutputStream output = new FileOutputStream(partial);
                            InputStream input = null;
                            try {
                                input = conn.getInputStream();
                                byte data[] = new byte[8024];
                                int count = 0;
                                notifyDownloadStarted(handler, listener, uri, contentLenght);
                                while ((count = input.read(data)) > -1) {
                                    output.write(data, 0, count);
                                    message = handler.obtainMessage();
                                    message.arg1 = count;
                                    message.arg2 = contentLenght;
                                    message.what = SET_PROGRESS;
                                    handler.dispatchMessage(message);
                                }
                                // Closed before the rename so every byte is written. The finally
                                // block closes the stream again for the failure path.
                                output.close();
                                if (!partial.renameTo(file)) {
                                    throw new IOException("Could not move downloaded file into place");
                                }
                            } finally {
                                output.close();
                                if (input != null) {
                                    input.close();
                                }
                                // After a successful rename the .part path no longer exists. On
                                // failure, this removes the incomplete data.
                                partial.delete();
                            }
                        } else {
                            // Reuses the file already on disk and only updates the dialog message.
                            Message message = handler.obtainMessage();
                            message.arg1 = R.string.progress_sdcard;
                            message.what = SET_MESSAGE;
                            handler.dispatchMessage(message);
                        }

                        notifyDownloadFinished(handler, listener, uri, file);
                    } catch (MalformedURLException mue) {
                        notifyDownloadError(handler, listener, EC_MALFORMED_URL);
                    } catch (IOException e) {
                        // If the failure came before a file was chosen, the hinted name is tried.
                        // A nonempty file there is reported as finished; the Uri is still null if
                        // the failure came before it was built.
                        if (file == null) {
                            file = getAttachment(hintFilename);
                        }
                        if (file == null || file.length() <= 0L) {
                            notifyDownloadError(handler, listener, EC_NETWORK_ISSUES);
                        } else {
                            notifyDownloadFinished(handler, listener, uri, file);
                        }
                    } catch (Exception e) {
                        // Any other failure, including runtime exceptions, is reported as
                        // EC_UNKNOWN.
                        notifyDownloadError(handler, listener, EC_UNKNOWN);
                    }
                } finally {
                    // Tops progress up to the dialog's max so the dismiss check fires on every
                    // exit path. For example, with max 20000 and progress 8024, arg1 is 11976 and
                    // the total reaches 20000.
                    if (dialog != null) {
                        Message message = handler.obtainMessage();
                        message.arg1 = dialog.getMax() - dialog.getProgress();
                        message.arg2 = dialog.getMax();
                        message.what = SET_PROGRESS;
                        handler.dispatchMessage(message);
                    }
                }
            }
        });
        t.start();
    }

    /**
     * A null name gives null. Otherwise a missing file is created empty, and the File is returned
     * even if that creation threw.
     */
    public File getAttachment(String filename) {
        if (filename == null)
            return null;
        File file = null;
        try {
            file = new File(mAttachmentsDirPictures, filename);
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            Ln.e(e);
        }
        return file;
    }

    public boolean hasAttachment(String filename) {
        File file = getAttachment(filename);
        // The length check is needed because getAttachment itself creates empty files.
        return (file != null && file.exists() && file.length() > 0);
    }

    /**
     * Joins name and extension with a dot, so photo and jpg look up photo.jpg.
     */
    public boolean hasAttachment(String name, String extension) {
        return hasAttachment(name + "." + extension);
    }
}
