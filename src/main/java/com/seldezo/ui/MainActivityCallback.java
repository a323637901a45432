package com.seldezo.ui;

import app.settings2.Action;

public final class MainActivityCallback implements Action {
    public final DetailsScreen model;
    public final MainActivity activity;

    public MainActivityCallback(DetailsScreen model, MainActivity activity) {
        this.model = model;
        this.activity = activity;
    }

    @Override
    public final void run() {
        DetailsScreen model = this.model;
        MainActivity activity = this.activity;
        // runOnUiThread runs the refresh at once if already on the UI thread, otherwise posts it.
        activity.runOnUiThread(() -> DetailsScreen.refreshButtons(model, activity));
    }
}
