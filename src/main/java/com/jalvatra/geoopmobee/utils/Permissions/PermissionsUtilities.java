/*
 * Builds the permission arrays the app requests, choosing by Build.VERSION.SDK_INT. At API 33 and
 * above it uses the READ_MEDIA_* permissions, and below it uses the external storage ones.
 * Requests go through Dexter with a PermissionsListner wrapping the caller's callback, or straight
 * through a fragment with the ACM_PERMISSION request code. The rationale dialog answers Dexter's
 * token, so a request that was paused for a rationale resumes or ends from the dialog's buttons.
 */
package com.jalvatra.geoopmobee.utils.Permissions;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionsUtilities {
    /**
     * Request code passed to requestPermissions. The fragment's permission result comes back
     * tagged with this value.
     */
    public static final int ACM_PERMISSION = 99;
    /**
     * Storage set used below API 33.
     */
    public static String[] storage_permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE

    };
    /**
     * Media set used at API 33 and above.
     */
    public static String[] storage_permissions_33 = {
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_MEDIA_AUDIO

    };


    /**
     * Copies the input into a new list and appends, so the array passed in is left unchanged and
     * duplicates are kept. For example, {"A","B"} plus "C" gives {"A","B","C"}.
     */
    public static String[] addPermission(String[] permissions, String newPermission) {
        ArrayList<String> myList = new ArrayList<String>(Arrays.asList(permissions));
        myList.add(newPermission);
        String[] array = new String[myList.size()];
        return myList.toArray(array);
    }

    /**
     * Returns the shared static array itself, not a copy, so writing into the result changes it
     * for every later caller.
     */
    public static String[] permissions() {
        if (Build.VERSION.SDK_INT >= 33) {
            return storage_permissions_33;
        }
        return storage_permissions;
    }

    /**
     * On API 33 and above, withVideo is unboxed, so a null value throws there. Below 33 it is
     * never read and the result is always CAMERA plus WRITE_EXTERNAL_STORAGE.
     */
    public static String[] cameraPermission(Boolean withVideo) {
        if (Build.VERSION.SDK_INT >= 33) {
            if (withVideo)
                return new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VIDEO
                };
            else return new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_MEDIA_IMAGES
            };
        }
        return new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
    }

    public static String[] audioPermission() {
        if (Build.VERSION.SDK_INT >= 33) {
            return new String[]{
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_MEDIA_AUDIO
            };
        }
        return new String[]{
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
    }

    /**
     * Arrays.asList gives a fixed-size view backed by the shared array. add and remove throw, and
     * set writes through to the array.
     */
    public static List<String> permissionList() {
        return Arrays.asList(permissions());
    }


    /**
     * The cancel button ends the paused request and OK resumes it. Both buttons dismiss the dialog
     * before answering the token.
     */
    public static void showRationalPermissionAlert(final Context
                                                           context, final PermissionToken token) {
        new AlertDialog.Builder(context).setTitle("Warning !").setMessage("Some permissions you had previously denied are required for the app to function normally. Do you want to allow them ?").setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                token.cancelPermissionRequest();
            }
        }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                token.continuePermissionRequest();
            }
        }).show();

    }

    public static void askForPermissions(Activity context, PermissionsListner.IPermissionsListner listner, String... permissions) {
        // onSameThread makes Dexter deliver the listener callbacks on the calling thread.
        Dexter.withActivity(context).withPermissions(permissions).withListener(new PermissionsListner(listner)).onSameThread().check();
    }

    public static void askForACM(RoboSherlockFragment fragment) {
        // Skips Dexter entirely, so PermissionsListner is not involved. The result arrives in the
        // fragment's permission-result callback with ACM_PERMISSION.
        fragment.requestPermissions(permissions(), ACM_PERMISSION);
    }

}
