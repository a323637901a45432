package com.seldezo.ui;

import android.content.Intent;

import app.ui.AccountSetObserver;
import app.ui.PermissionHelper;

import java.util.Set;

/**
 * Storage permission result for the only gallery app: opens it with the given intent.
 */
public final class ImagePickSingleAction implements AccountSetObserver {
    public final ImagePickActivity activity;
    public final PermissionHelper permissions;
    public final Intent intent;
    public final boolean showRationale;

    public ImagePickSingleAction(ImagePickActivity activity, PermissionHelper permissions, Intent intent, boolean showRationale) {
        this.activity = activity;
        this.permissions = permissions;
        this.intent = intent;
        this.showRationale = showRationale;
    }

    @Override
    public final void onChanged(Set p1, Set p2) {
        ImagePickActivity.onGalleryPermission(this.activity, this.permissions, this.intent, this.showRationale);
    }
}
