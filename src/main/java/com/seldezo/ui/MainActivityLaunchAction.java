package com.seldezo.ui;

import java.util.Objects;

import common.Empty;
import functions.Action;
import app.settings.SettingsMenu;

public final class MainActivityLaunchAction implements Action {
    public final MainActivity activity;

    public MainActivityLaunchAction(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        // Opens the settings menu with request code 100. Empty.INSTANCE is the unit result every
        // Action returns.
        SeldezoActivityBase activity = this.activity;
        int i = MainActivity.INVALID_INDEX;
        Objects.requireNonNull(activity);
        activity.startActivityForResult(new SettingsMenu().buildIntent(), 100);
        return Empty.INSTANCE;
    }
}
