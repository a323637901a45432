package com.seldezo.ui;

import app.ui.AccountSetObserver;
import app.ui.PermissionHelper;

import java.util.Set;

/**
 * Camera permission result for a chosen camera app: opens that app.
 */
public final class ImagePickCameraAction implements AccountSetObserver {
    public final ImagePickActivity activity;
    public final PermissionHelper permissions;
    public final String packageName;
    public final String className;

    public ImagePickCameraAction(ImagePickActivity activity, PermissionHelper permissions, String packageName, String className) {
        this.activity = activity;
        this.permissions = permissions;
        this.packageName = packageName;
        this.className = className;
    }

    @Override
    public final void onChanged(Set p1, Set p2) {
        ImagePickActivity.onCameraAppPermission(this.activity, this.permissions, this.packageName, this.className);
    }
}
