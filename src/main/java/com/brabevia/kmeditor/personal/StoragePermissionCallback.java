/*
 * Permission callback: when storage access is granted, it opens the system picker for any image
 * type through the activity's pickImageLauncher. A denial does nothing.
 */
package com.brabevia.kmeditor.personal;

import android.content.Intent;

import app.permission.PermissionCallback;

/**
 * 存储权限获得后打开图片选择，结果回到 UserInfoEditActivity 的 pickImageLauncher（上传头像）。
 */
public class StoragePermissionCallback implements PermissionCallback {
    private final UserInfoEditActivity activity;

    public StoragePermissionCallback(UserInfoEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(boolean fromSettings) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // pickImageLauncher must already be registered on the activity when this runs, or launch
        // fails.
        activity.pickImageLauncher.launch(intent);
    }

    @Override
    public void onDenied() {
    }
}
