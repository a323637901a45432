package com.seldezo.ui;

import android.os.Bundle;

import com.ibnux.banten.R;

import app.core2.AppState;

/**
 * Base of the transparent pick screens (ImagePickActivity): a window with the Invisible theme and
 * no background, which only shows dialogs and opens other apps.
 */
public abstract class InvisibleActivity extends SeldezoActivityBase {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Boolean night = AppState.getConfig().booleanEntryAlias().getValue();
        setNightMode(night);
        // The theme must be set before super.onCreate so it applies to the new window.
        setTheme(isNightMode() ? R.style.Invisible_White : R.style.Invisible_Black);
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(null);
        getWindow().getDecorView().setBackgroundDrawable(null);
    }

    /**
     * Tells the activity tracker that the app itself opened another screen, so leaving for it is
     * not taken for the app going to the background.
     */
    protected final void markLaunched() {
        activityTracker.onStop();
    }
}
