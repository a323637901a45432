package com.seldezo.ui;

import app.ui.AccountSetObserver;
import app.ui.PermissionHelper;

import java.util.Set;

public final class SessionStateListener implements AccountSetObserver {
    public final ActivityPanel state;
    public final boolean flag;
    public final MainActivity activity;
    public final PermissionHelper handler;

    @Override
    public final void onChanged(Set set1, Set set2) {
        ActivityPanel activityPanel = state;
        boolean isPlayOnSpeaker = flag;
        MainActivity mainActivity = activity;
        PermissionHelper permissionHelper = handler;
        // Both sets are ignored. The error shows only if flag is set, the activity is active, the
        // panel is paused and storage is not granted.
        if (isPlayOnSpeaker && mainActivity.isAlive() && activityPanel.paused && !permissionHelper.isStorageGranted())
            mainActivity.showMicPermissionError();
    }

    public SessionStateListener(ActivityPanel state, boolean flag, MainActivity activity, PermissionHelper handler) {
        this.state = state;
        this.flag = flag;
        this.activity = activity;
        this.handler = handler;
    }
}
