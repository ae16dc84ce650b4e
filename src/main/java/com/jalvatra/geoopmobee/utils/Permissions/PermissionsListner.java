/*
 * Adapts Dexter's multi-permission callbacks to the smaller IPermissionsListner interface held in
 * the final field set by the constructor. A rationale callback passes the token through so the
 * receiver can continue or cancel the pending request. Once Dexter has checked the permissions,
 * each granted permission is reported first, then each denied one along with whether it was
 * permanently denied.
 */
package com.jalvatra.geoopmobee.utils.Permissions;

import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

public class PermissionsListner implements MultiplePermissionsListener {
    private final IPermissionsListner listner;

    public PermissionsListner(IPermissionsListner listner) {
        this.listner = listner;
    }

    @Override
    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
        // The list of requests is dropped. The receiver gets only the token, and its continue or
        // cancel call decides how the request goes on.
        listner.showPermissionRationale(permissionToken);
    }

    @Override
    public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
        // Each granted permission gets its own call, and all grants are reported before any
        // denial.
        for (PermissionGrantedResponse permissionGrantedResponse : multiplePermissionsReport.getGrantedPermissionResponses()) {
            listner.showPermissionGranted(permissionGrantedResponse.getPermissionName());
        }
        for (PermissionDeniedResponse permissionDeniedResponse : multiplePermissionsReport.getDeniedPermissionResponses()) {
            listner.showPermissionDenied(permissionDeniedResponse.getPermissionName(), permissionDeniedResponse.isPermanentlyDenied());
        }
    }

    /**
     * Receiver for the permission results. PermissionsUtilities.showRationalPermissionAlert can
     * serve as the rationale step.
     */
    public interface IPermissionsListner {
        void showPermissionRationale(PermissionToken token);

        void showPermissionGranted(String permission);

        void showPermissionDenied(String permission, boolean isPermanentlyDenied);
    }
}
