package com.seldezo.ui;

import java.util.Set;

import app.ui.AccountSetObserver;

public final class PttButtonsChangeListener implements AccountSetObserver {
    public final PttButtonsActivity activity;

    public PttButtonsChangeListener(PttButtonsActivity activity) {
        this.activity = activity;
    }

    /**
     * Answers the permission request made before adding a button: the add screen opens whatever
     * was granted; both sets are ignored.
     */
    @Override
    public final void onChanged(Set set, Set set2) {
        PttButtonsActivity.onPermissionsGranted(activity);
    }
}
