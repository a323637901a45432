package com.seldezo.ui;

import java.util.List;

import app.connection.CleanupTask;
import app.ui.SyncController;

public final class UserListLoadCallback implements SyncController.Operation {
    public final boolean allowRetry;
    public final UserListActivity activity;
    public final boolean showEmpty;
    public final boolean forceReload;

    /**
     * Pages are refreshed before items are collected, so the cleanup task, scheduled with no
     * delay, gets the current list.
     */
    @Override
    public final void execute() {
        UserListActivity activity = this.activity;
        activity.loadData();
        List list = activity.getItems();
        SeldezoBaseApplication.getInstance().postWithPriority(new CleanupTask(activity, list, 1), 0);
    }

    public UserListLoadCallback(UserListActivity activity, boolean showEmpty, boolean retry, boolean force) {
        this.activity = activity;
        this.showEmpty = showEmpty;
        this.allowRetry = retry;
        this.forceReload = force;
    }
}
