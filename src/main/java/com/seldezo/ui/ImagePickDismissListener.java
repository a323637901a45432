package com.seldezo.ui;

import android.content.Intent;

import app.core2.AppState;
import app.settings2.ConfigAccess;
import app.ui.AppGlobals;
import app.ui.PermissionHelper;

import java.util.Objects;

/**
 * When notified of a dismissal, finishes the image picking activity unless the camera is enabled
 * and storage access is granted.
 */
public final class ImagePickDismissListener implements ImagePickActivity.DismissListener {
    public final ImagePickActivity activity;

    public ImagePickDismissListener(ImagePickActivity imagePickActivity) {
        this.activity = imagePickActivity;
    }

    @Override
    public final void onDismiss() {
        SeldezoActivityBase seldezoActivityBase = this.activity;
        Intent pendingGalleryIntent = ImagePickActivity.pendingGalleryIntent;
        // Throws NullPointerException if the listener was built without an activity.
        Objects.requireNonNull(seldezoActivityBase);
        PermissionHelper permissions = AppGlobals.getPermissions();
        // Finishing happens when either condition fails; with the camera on and storage granted,
        // the activity stays open.
        if (!permissions.isCameraEnabled() || !permissions.isStorageGranted()) {
            ConfigAccess config = AppState.getConfig();
            AppGlobals.getLogSink().info("(IMAGES) Finish #2");
            seldezoActivityBase.finish();
        }
    }
}
