/*
 * Storage-permission callback for the import button: when the prompt returns, it opens the
 * activity's image picker using the owning panel's element image type.
 */
package com.brabevia.kmeditor.ui_attrs;

import app.element.ImageElement;
import app.permission.StoragePermissionTip;

class ImageImportCallback extends StoragePermissionTip {
    private final ImageAttrsPanel owner;

    ImageImportCallback(ImageAttrsPanel owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(boolean ok) {
        owner.activity.pickImageForResult(((ImageElement) owner.element).imageType);
    }
}
