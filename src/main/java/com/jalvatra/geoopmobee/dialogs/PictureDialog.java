/*
 * Lets the user add a picture from the camera or the gallery and hands the result to an
 * OnImageListener as both a bitmap and a file. The camera path creates an empty capture file in
 * the app's external downloads directory and asks for the camera permission. Once that is granted,
 * it starts the capture app writing to that file through a FileProvider URI. The gallery path
 * starts a pick activity and copies the chosen image into a file from AddFileFragment.
 * onActivityResult only stores the result, and onResume processes it and then dismisses the
 * dialog. Processing reads the EXIF orientation, loads a scaled bitmap, writes it as "picture.jpg"
 * in the app's files and decodes it back for the listener.
 */
package com.jalvatra.geoopmobee.dialogs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockDialogFragment;
import com.karumi.dexter.PermissionToken;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.files.AddFileFragment;
import com.jalvatra.geoopmobee.utils.CursorUtils;
import com.jalvatra.geoopmobee.utils.Permissions.PermissionsListner;
import com.jalvatra.geoopmobee.utils.Permissions.PermissionsUtilities;
import com.jalvatra.geoopmobee.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

import roboguice.util.Ln;

public class PictureDialog extends RoboSherlockDialogFragment implements DialogInterface.OnClickListener, View.OnClickListener, PermissionsListner.IPermissionsListner {

    /**
     * Receives the processed bitmap and the JPEG file it was read back from.
     */
    public interface OnImageListener {
        void onImage(Bitmap image, File file);
    }

    /**
     * Request codes that processResult switches on to tell a camera result from a gallery result.
     */
    private static final int SUB_ACTIVITY_CAMERA = 0;

    private static final int SUB_ACTIVITY_GALLERY = 1;

    private static final String IMAGE_CACHE_DIR = "camera/geoop/";

    /**
     * Used as the picture quality when neither saved state nor arguments supply one.
     */
    private static final int DEFAULT_SIZE = 800;

    private File mAttachmentsDirPictures;
    /**
     * Copies of the last activity result, kept from onActivityResult until onResume processes
     * them.
     */
    private int requestCode;
    private int resultCode;
    private Intent data;
    private Bitmap resultBitmap;
    private File resultImageFile;
    /**
     * Set by onActivityResult; onResume processes the stored result and dismisses only when this
     * is true.
     */
    private boolean mFinish;
    private OnImageListener mImageListener;
    private int mPictureQuality;
    /**
     * Capture target for the camera; saved across recreation so its path is still known when the
     * camera app returns.
     */
    private File mImageFile;

    /**
     * Returns false when external storage gives no directory or it cannot be created, and true
     * when it exists or was just made.
     */
    private boolean createAttachmentsDirectoryIfNotExists() {
        // Get the directory
        mAttachmentsDirPictures = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (mAttachmentsDirPictures == null) {
            return false;
        }
        if (!mAttachmentsDirPictures.exists()) {
            return mAttachmentsDirPictures.mkdirs();
        }
        return true;
    }

    /**
     * @return the view with the choices
     */
    private View getContent() {
        final View v = View.inflate(getActivity(), R.layout.picture_dialog, null);
        v.findViewById(R.id.camera).setOnClickListener(this);
        v.findViewById(R.id.gallery).setOnClickListener(this);
        return v;
    }

    /**
     * Creates an empty file with the given name in the attachments directory, deleting any old
     * file first, so each capture starts fresh. If the directory is unavailable it shows a message
     * and returns null. An error while creating the file is logged, and the File object is still
     * returned.
     */
    private File getFileForImage(String name) {
        boolean mkdirs = createAttachmentsDirectoryIfNotExists();

        if (mkdirs) {
            File f = null;
            try {
                f = new File(mAttachmentsDirPictures, name);
                if (f.exists()) f.delete();
                f.createNewFile();
            } catch (Exception e) {
                Ln.e(e);
            }
            return f;

        } else {
            Utils.say("External Storage not available");
            return null;
        }
    }

    public static PictureDialog newInstance(int pictureQuality) {
        Bundle args = new Bundle();
        args.putInt("size", pictureQuality);
        PictureDialog actionDialog = new PictureDialog();
        actionDialog.setArguments(args);
        return actionDialog;
    }

    /**
     * Works from the fields stored by onActivityResult. Any result other than RESULT_OK, or an
     * unknown request code, leaves imagePath null, and then nothing is sent to the listener.
     */
    private void processResult() {
        String imagePath = null;

        switch (requestCode) {

            case SUB_ACTIVITY_CAMERA: {

                if (resultCode == Activity.RESULT_OK) {
                    // The camera wrote its picture to mImageFile, so that path is the result and
                    // the intent data is not read.
                    imagePath = mImageFile.getAbsolutePath();
                }
                break;

            }

            case SUB_ACTIVITY_GALLERY: {

                if (resultCode == Activity.RESULT_OK) {

                    try {
                        String[] filePathColumn = {MediaStore.Images.Media.DISPLAY_NAME};
                        // Only the display name is read here, to name the local copy; the image
                        // bytes are then streamed from the same URI.
                        Cursor cursor = getActivity().getContentResolver().query(data.getData(), filePathColumn, null, null, null);
                        if (cursor != null) {
                            cursor.moveToFirst();
                            final String mediaName = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                            CursorUtils.closeCursorSafely(cursor);
                            File dest = AddFileFragment.getImageFile(mediaName, getContext());
                            FileUtils.copyInputStreamToFile(getContext().getContentResolver()
                                    .openInputStream(data.getData()), dest);
                            imagePath = dest.getAbsolutePath();
                        }
                    } catch (IOException e) {
                        GeoopApplication.getBugTraker().logAndSendError(e);
                    }
                }
                break;
            }
        }

        if(imagePath != null) {
            // Stays 0 when the image has no orientation tag or the tag cannot be parsed, since
            // Integer.valueOf then throws and the error is only logged.
            int mOrientation = 0;
            try {
                ExifInterface exif = new ExifInterface(imagePath);
                String orientationString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                mOrientation = Integer.valueOf(orientationString);
            } catch (Exception ex) {
                GeoopApplication.getBugTraker().logAndSendError(ex);
            }
            Utils.getBitmapFromURL("file://" + imagePath,mPictureQuality, mOrientation, new Utils.OnImageLoadedListener() {
                @Override
                public void onImageLoaded(Bitmap image) {
                    try {
                        // The bitmap is saved as a JPEG at quality 100 and decoded again, so the
                        // listener gets a bitmap that matches the file it receives; the file is
                        // overwritten by each new result.
                        resultImageFile = GeoopApplication.instance().getFileStreamPath("picture.jpg");
                        FileOutputStream fos = new FileOutputStream(resultImageFile);
                        image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.close();
                        resultBitmap = BitmapFactoryInstrumentation.decodeFile(resultImageFile.getAbsolutePath());
                        // The listener is called only when one is set and both the decoded bitmap
                        // and the file exist.
                        if (mImageListener != null && resultBitmap != null && resultImageFile != null) {
                            mImageListener.onImage(resultBitmap, resultImageFile);
                        }
                    } catch (Exception e) {
                        GeoopApplication.getBugTraker().logAndSendError(e);
                    }
                }
            });
        }

    }

    /**
     * Sources in order: saved state first, then the arguments, then DEFAULT_SIZE. For example, a
     * fresh dialog made with newInstance(1024) uses 1024.
     */
    private void setPictureSize(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            mPictureQuality = savedInstanceState.getInt("size", DEFAULT_SIZE);
        } else if (getArguments() != null) {
            mPictureQuality = getArguments().getInt("size", DEFAULT_SIZE);
        } else {
            mPictureQuality = DEFAULT_SIZE;
        }

    }

    private void startCamera() {
        mImageFile = getFileForImage("image_capture.jpg");
        // the capture intent is started once the camera permission is granted
        if (mImageFile != null) {
            // Asks for the permission only when a capture file could be made; without storage the
            // click does nothing beyond the message from getFileForImage.
            PermissionsUtilities.askForPermissions(getActivity(),this,
                PermissionsUtilities.cameraPermission(Boolean.FALSE));
        }

    }

    private void startGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, SUB_ACTIVITY_GALLERY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Stores the result and sets mFinish; onResume does the processing.
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
        mFinish = true;
    }

    @Override
    public void onClick(DialogInterface dialog, int view) {
        // Button views reach this method through onClick(View) with their view id, so one switch
        // handles both the layout's buttons and the dialog's negative button.
        switch (view) {
            case R.id.camera:
                startCamera();
                break;
            case R.id.gallery:
                startGallery();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                dismiss();
                break;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPictureSize(savedInstanceState);
        // Restores the capture file path saved in onSaveInstanceState, so a camera result can
        // still be found after the fragment is recreated.
        if (savedInstanceState != null) {
            String name = savedInstanceState.getString("image_file");
            if (name != null) {
                mImageFile = new File(name);
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The negative button uses this fragment as its listener, which reaches onClick with
        // BUTTON_NEGATIVE.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.add_picture_dialog_title)
                .setView(getContent())
                .setNegativeButton(R.string.cancel, this)
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after a result has come back, and the dialog is then dismissed whether or not a
        // picture was produced.
        if (mFinish) {
            processResult();
            dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both keys are read back in onCreate.
        outState.putInt("size", mPictureQuality);

        if (mImageFile != null)
            outState.putString("image_file", mImageFile.getAbsolutePath());

        super.onSaveInstanceState(outState);
    }

    public void setOnImageListener(OnImageListener listener) {
        this.mImageListener = listener;
    }

    @Override
    public void showPermissionGranted(String permission) {
        // Starts the camera only when the camera permission is actually held and the granted
        // permission is in PermissionsUtilities' list. The capture file is made again here, and
        // its FileProvider URI, with the package name plus ".provider" as authority, lets the
        // camera app write into it.
        if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED && PermissionsUtilities.permissionList().contains(permission)){
            mImageFile = getFileForImage("image_capture.jpg");
            Uri uri = FileProvider.getUriForFile(getContext(),
                getActivity().getApplicationContext().getPackageName()+".provider",
                mImageFile);
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(cameraIntent, SUB_ACTIVITY_CAMERA);
        }
    }

    @Override
    public void showPermissionDenied(String permission, boolean permanentlyDenied) {

    }

    @Override
    public void showPermissionRationale(PermissionToken token) {
        // Shows the explanation with Dexter's token, through which the pending request is
        // continued or cancelled.
        PermissionsUtilities.showRationalPermissionAlert(getActivity(),token);
    }

    @Override
    public void onClick(View v) {
        // Passes the clicked view's id on to the dialog click handler.
        onClick(getDialog(),v.getId());
    }
}
