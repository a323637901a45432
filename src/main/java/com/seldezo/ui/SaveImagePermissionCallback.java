package com.seldezo.ui;

import java.util.Set;

import app.icons.FileNode;
import app.ui.AccountSetObserver;
import app.ui.PermissionHelper;

/**
 * The storage permission result for a gallery image waiting to be saved: saves it if granted.
 */
final class SaveImagePermissionCallback implements AccountSetObserver {

    private final GalleryActivity activity;
    private final PermissionHelper permissions;
    private final FileNode image;
    private final long time;
    private final long serverTime;
    private final boolean requested;

    SaveImagePermissionCallback(GalleryActivity activity, PermissionHelper permissions, FileNode image, long time,
            long serverTime, boolean requested) {
        this.activity = activity;
        this.permissions = permissions;
        this.image = image;
        this.time = time;
        this.serverTime = serverTime;
        this.requested = requested;
    }

    @Override
    public void onChanged(Set<String> granted, Set<String> denied) {
        GalleryActivity.saveImageIfPermitted(activity, permissions, image, time, serverTime, requested);
    }
}
