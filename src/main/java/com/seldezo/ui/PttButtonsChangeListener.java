package com.seldezo.ui;

import java.util.Set;

import app.ui.AccountSetObserver;

public final class PttButtonsChangeListener implements AccountSetObserver {
    public final PttButtonsActivity activity;

    public PttButtonsChangeListener(PttButtonsActivity activity) {
        this.activity = activity;
    }

    /**
     * Any account set change reloads all buttons; both sets are ignored.
     */
    @Override
    public final void onChanged(Set set, Set set2) {
        PttButtonsActivity.reloadButtons(activity);
    }
}
