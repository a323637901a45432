package com.seldezo.ui;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import app.ui.AccountSetObserver;
import app.ui.PermissionHelper;

import java.util.List;
import java.util.Set;

/**
 * Storage permission result for several gallery apps: shows the chooser over them.
 */
public final class ImagePickChooserAction implements AccountSetObserver {
    public final ImagePickActivity activity;
    public final PermissionHelper permissions;
    public final List<ResolveInfo> activities;
    public final Intent intent;
    public final boolean showRationale;

    public ImagePickChooserAction(ImagePickActivity activity, PermissionHelper permissions, List<ResolveInfo> activities, Intent intent, boolean showRationale) {
        this.activity = activity;
        this.permissions = permissions;
        this.activities = activities;
        this.intent = intent;
        this.showRationale = showRationale;
    }

    @Override
    public final void onChanged(Set p1, Set p2) {
        ImagePickActivity.onGalleryChooserPermission(this.activity, this.permissions, this.activities, this.intent, this.showRationale);
    }
}
