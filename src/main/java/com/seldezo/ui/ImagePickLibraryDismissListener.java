/*
 * Dismiss listener for the image picker: on dismissal it checks the global client's sign-in state
 * and, only when signed out, logs and finishes the activity it was built with, while a signed-in
 * client leaves the picker open.
 */
package com.seldezo.ui;

import android.content.Intent;

import app.chat.Log2;
import app.core2.AppState;
import app.settings2.ConfigAccess;

public final class ImagePickLibraryDismissListener implements ImagePickActivity.DismissListener {
    public final ImagePickActivity activity;

    public ImagePickLibraryDismissListener(ImagePickActivity imagePickActivity) {
        this.activity = imagePickActivity;
    }

    @Override
    public final void onDismiss() {
        SeldezoActivityBase activity = this.activity;
        Intent pendingIntent = ImagePickActivity.pendingGalleryIntent;
        if (!AppState.getClient().isSignedIn()) {
            ConfigAccess configAccess = AppState.getConfig();
            Log2.logInfo("(IMAGES) Finish #2");
            activity.finish();
        }
    }
}
