/*
 * Chains two permission prompts for taking a photo: once the camera prompt returns, it requests
 * storage permission, and when that prompt returns it asks the owning panel's activity to capture
 * an image.
 */
package com.brabevia.kmeditor.ui_attrs;

import app.permission.CameraPermissionTip;
import app.permission.StoragePermission;
import app.permission.StoragePermissionTip;

class CameraCaptureCallback extends CameraPermissionTip {
    private final ImageAttrsPanel owner;

    CameraCaptureCallback(ImageAttrsPanel owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(boolean ok) {
        StoragePermission.request(owner.activity, new StoragePermissionTip() {
            @Override
            public void onResult(boolean ok) {
                owner.activity.captureImage();
            }
        });
    }
}
