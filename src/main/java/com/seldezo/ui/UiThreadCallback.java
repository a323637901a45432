package com.seldezo.ui;

import app.settings2.Action;
import app.chat.UiAction;

/**
 * Callback that may run off the main thread; it re-posts the tab update onto the activity's UI
 * thread.
 */
public final class UiThreadCallback implements Action {
    public final HomeTabsPage presenter;
    public final MainActivity activity;

    @Override
    public final void run() {
        HomeTabsPage tabsPage = presenter;
        activity.runOnUiThread(new UiAction(tabsPage, 1));
    }

    public UiThreadCallback(HomeTabsPage presenter, MainActivity activity) {
        this.presenter = presenter;
        this.activity = activity;
    }
}
