/*
 * onResult ignores fromSettings and launches the picker with request code 1, which the fragment
 * must match in onActivityResult. onDenied leaves the screen as it is.
 */
package com.brabevia.kmeditor.appchain;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import app.permission.PermissionCallback;

/**
 * 存储权限获得后打开图片选择，结果回到 fragment 的 onActivityResult。
 */
public class StoragePermissionCallback implements PermissionCallback {
    private final Fragment fragment;

    public StoragePermissionCallback(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(boolean fromSettings) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        fragment.startActivityForResult(intent, 1);
    }

    @Override
    public void onDenied() {
    }
}
