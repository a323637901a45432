package com.seldezo.ui;

import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import app.settings.SettingsMenu;

public final class MainActivityLaunchAction implements Function0<Unit> {
    public final MainActivity activity;

    public MainActivityLaunchAction(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Unit invoke() {
        // Opens the settings menu with request code 100. Unit.INSTANCE is the unit result every
        // Action returns.
        SeldezoActivityBase activity = this.activity;
        int i = MainActivity.INVALID_INDEX;
        Objects.requireNonNull(activity);
        activity.startActivityForResult(new SettingsMenu().buildIntent(), 100);
        return Unit.INSTANCE;
    }
}
