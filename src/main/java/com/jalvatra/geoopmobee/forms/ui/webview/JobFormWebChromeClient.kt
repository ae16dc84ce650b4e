/*
 * Lets a web page's file input take images from storage or a new camera photo, once camera
 * permission is granted. onShowFileChooser asks for the permission, and a grant leads to
 * initFileChooser, which keeps the WebView's callback in mFilePathCallback and the photo target in
 * mCameraPhotoUri. It then starts a chooser with INPUT_FILE_REQUEST_CODE through the activity. The
 * result arrives at that activity's onActivityResult, so answering the callback is left to the
 * activity through these public fields.
 */
package com.jalvatra.geoopmobee.forms.ui.webview

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.core.content.FileProvider

import com.karumi.dexter.PermissionToken
import com.jalvatra.geoopmobee.utils.Permissions.PermissionsListner
import com.jalvatra.geoopmobee.utils.Permissions.PermissionsUtilities

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class JobFormWebChromeClient(private val activity: Activity) : WebChromeClient() {

    /**
     * WebView callback for the chooser that is open now. Only one is kept: a new chooser answers
     * the older one with null before it replaces it.
     */
    var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Camera output URI given as EXTRA_OUTPUT. It is set only when a camera app resolves, and an
     * earlier value stays otherwise.
     */
    var mCameraPhotoUri: Uri? = null

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
    }

    /**
     * A grant opens the chooser. A denial answers the WebView with null, because a callback left
     * unanswered keeps the page's file input from opening again.
     */
    private fun cameraPermission(filePathCallback: ValueCallback<Array<Uri>>) {
        PermissionsUtilities.askForPermissions(
            activity,
            object : PermissionsListner.IPermissionsListner {
                override fun showPermissionGranted(permission: String) {
                    initFileChooser(filePathCallback)
                }

                override fun showPermissionRationale(token: PermissionToken) {
                    PermissionsUtilities.showRationalPermissionAlert(activity, token)
                }

                override fun showPermissionDenied(
                    permission: String,
                    isPermanentlyDenied: Boolean
                ) {
                    filePathCallback.onReceiveValue(null)
                }
            },
            *PermissionsUtilities.cameraPermission(false)
        )
    }

    @SuppressLint("SimpleDateFormat")
    private fun getPhotoFileUri(): Uri {
        val date = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val name = "IMG_${date}.jpg"
        return (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            activity.contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, name)
                    put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                    put(
                        MediaStore.MediaColumns.RELATIVE_PATH,
                        "${Environment.DIRECTORY_DCIM}/GeoOp/"
                    )
                }
            )
        } else {
            null
        }) ?: getUriForPreQ(name)
    }

    @Suppress("DEPRECATION")
    private fun getUriForPreQ(fileName: String): Uri {
        @SuppressLint("QueryPermissionsNeeded")
        val file = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
            "/GeoOp/${fileName}"
        )
        // mkdir creates only the GeoOp folder, not any missing parent folders.
        if (file.parentFile?.exists() == false) file.parentFile?.mkdir()
        // The authority string must match a FileProvider declared in the app manifest, or this
        // call throws.
        return FileProvider.getUriForFile(
            activity,
            "com.jalvatra.geoopmobee.provider",
            file
        )
    }

    private fun initFileChooser(filePathCallback: ValueCallback<Array<Uri>>) {
        // Answers any earlier open request with null, so that the WebView is released before the
        // new callback is stored.
        if (mFilePathCallback != null) {
            mFilePathCallback?.onReceiveValue(null)
        }
        mFilePathCallback = filePathCallback
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Output extras are attached only when some app can handle image capture.
        if (takePictureIntent.resolveActivity(activity.packageManager) != null) {
            // Create the File where the photo should go
            try {
                // Create an image file name
                val photoFile = getPhotoFileUri()
                mCameraPhotoUri = photoFile
                // Carries the same URI under a second extra key.
                takePictureIntent.putExtra("PhotoPath", mCameraPhotoUri)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoFile)

            } catch (ex: IOException) {
                Log.e("TAG", "Unable to create Image File", ex)
            }
        }

        var contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
        contentSelectionIntent.type = "image/*"
        // Lets the picker return several images in one result.
        contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)

        val intentArray = arrayOf(takePictureIntent)

        // The storage picker is the chooser's main target, and the camera intent is offered next
        // to it as an extra option.
        val chooserIntent = Intent.createChooser(contentSelectionIntent, "Image Chooser")
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)

        activity.startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE)
    }

    private fun mediaPermission(filePathCallback: ValueCallback<Array<Uri>>) {

        PermissionsUtilities.askForPermissions(
            activity,
            object : PermissionsListner.IPermissionsListner {
                override fun showPermissionGranted(permission: String) {
                    initFileChooser(filePathCallback)
                }

                override fun showPermissionRationale(token: PermissionToken) {
                    PermissionsUtilities.showRationalPermissionAlert(activity, token)
                }

                override fun showPermissionDenied(
                    permission: String,
                    isPermanentlyDenied: Boolean
                ) {

                }
            },
            *PermissionsUtilities.permissions()
        )
    }

    /**
     * Returning true tells the WebView that this client owns the request and will answer
     * filePathCallback.
     */
    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams?
    ): Boolean {

        cameraPermission(filePathCallback)

        return true
    }

    companion object {
        /**
         * Request code that the activity's result handler receives for this chooser.
         */
        const val INPUT_FILE_REQUEST_CODE = 1
    }
}
