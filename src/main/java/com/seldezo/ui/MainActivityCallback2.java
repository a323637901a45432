/*
 * Action that hands a kind-2 UiTask for the MainActivity to runOnUiThread, so it executes on the
 * main thread whichever thread calls run.
 */
package com.seldezo.ui;

import app.core2.UiTask;
import app.settings2.Action;

public final class MainActivityCallback2 implements Action {
    public final MainActivity activity;

    public MainActivityCallback2(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        activity.runOnUiThread(new UiTask(activity, 2));
    }
}
