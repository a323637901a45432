/*
 * Loads the UserListActivity's data on execute, reads back its item list, and posts a CleanupTask
 * built from the activity, that list and the value 1 through the application's postWithPriority.
 * The list is read after loadData, so the task gets the freshly loaded items.
 */
package com.seldezo.ui;

import java.util.List;

import app.connection.CleanupTask;
import app.ui.SyncController;

public final class UserListLoadCallback implements SyncController.Operation {
    public final boolean showDevice;
    public final UserListActivity activity;
    public final boolean showNames;
    public final boolean nightMode;

    @Override
    public final void execute() {
        UserListActivity activity = this.activity;
        activity.loadData();
        List list = activity.getItems();
        SeldezoBaseApplication.getInstance().postWithPriority(new CleanupTask(activity, list, 1), 0);
    }

    public UserListLoadCallback(UserListActivity activity, boolean showNames, boolean showDevice, boolean nightMode) {
        this.activity = activity;
        this.showNames = showNames;
        this.showDevice = showDevice;
        this.nightMode = nightMode;
    }
}
