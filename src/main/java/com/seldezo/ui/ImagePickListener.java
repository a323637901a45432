/*
 * Observer that reacts to any change by re-running the image pick screen's system camera
 * permission handling with the stored permission helper. Both sets passed to onChanged are
 * ignored.
 */
package com.seldezo.ui;

import app.ui.AccountSetObserver;
import app.ui.PermissionHelper;

import java.util.Set;

public final class ImagePickListener implements AccountSetObserver {
    public final ImagePickActivity activity;
    public final PermissionHelper handler;

    @Override
    public final void onChanged(Set set1, Set set2) {
        ImagePickActivity.onSystemCameraPermission(activity, handler);
    }

    public ImagePickListener(ImagePickActivity activity, PermissionHelper handler) {
        this.activity = activity;
        this.handler = handler;
    }
}
