/*
 * Action that, when run from any thread, hands a UiAction for the home tabs page with kind 1 to
 * the main activity's runOnUiThread. That call runs it at once if already on the UI thread.
 */
package com.seldezo.ui;

import app.settings2.Action;
import app.chat.UiAction;

public final class UiThreadCallback implements Action {
    public final HomeTabsPage presenter;
    public final MainActivity activity;

    @Override
    public final void run() {
        activity.runOnUiThread(new UiAction(presenter, 1));
    }

    public UiThreadCallback(HomeTabsPage presenter, MainActivity activity) {
        this.presenter = presenter;
        this.activity = activity;
    }
}
