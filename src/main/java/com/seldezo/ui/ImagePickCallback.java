/*
 * Observer that reacts to any change by calling the image-pick activity's camera-capture
 * permission step with the helper and multiple-selection flag captured at construction.
 */
package com.seldezo.ui;

import app.ui.AccountSetObserver;
import app.ui.PermissionHelper;

import java.util.Set;

public final class ImagePickCallback implements AccountSetObserver {

    public final ImagePickActivity activity;
    public final PermissionHelper callback;
    public final boolean multiple;

    @Override
    public final void onChanged(Set p1, Set p2) {
        // Both sets are ignored; only the stored values are passed on.
        ImagePickActivity.onCameraCapturePermission(this.activity, this.callback, this.multiple);
    }

    public ImagePickCallback(ImagePickActivity activity, PermissionHelper callback, boolean multiple) {
        this.activity = activity;
        this.callback = callback;
        this.multiple = multiple;
    }
}
