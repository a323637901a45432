package com.seldezo.ui;

import app.ui.AccountSetObserver;
import app.ui.PermissionHelper;

import java.util.Set;

public final class SessionStateListener implements AccountSetObserver {
    public final ActivityPanel state;
    public final boolean rationale;
    public final MainActivity activity;
    public final PermissionHelper handler;

    @Override
    public final void onChanged(Set granted, Set denied) {
        ActivityPanel activityPanel = state;
        boolean rationale = this.rationale;
        MainActivity mainActivity = activity;
        PermissionHelper permissionHelper = handler;
        // Both sets are ignored. The error shows only if rationale is set, the activity is active, the
        // panel is paused and storage is not granted.
        if (rationale && mainActivity.isAlive() && activityPanel.paused && !permissionHelper.isStorageGranted())
            mainActivity.showMicPermissionError();
    }

    public SessionStateListener(ActivityPanel state, boolean rationale, MainActivity activity, PermissionHelper handler) {
        this.state = state;
        this.rationale = rationale;
        this.activity = activity;
        this.handler = handler;
    }
}
