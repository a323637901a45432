package com.seldezo.ui;

import androidx.annotation.NonNull;
import app.core2.AppState;
import app.ui.CustomizationCallback;

/**
 * Ends a QR sign-in started from the accounts panel: the panel reloads again, and a failure shows
 * the same toast as the accounts screen.
 */
final class AccountSignInCallback extends CustomizationCallback {
    private final AccountsPanel panel;
    private final MainActivity activity;

    AccountSignInCallback(AccountsPanel panel, MainActivity activity) {
        this.panel = panel;
        this.activity = activity;
    }

    @Override
    public void onSuccess() {
        AccountsPanel.resetSkipReload(panel);
    }

    @Override
    public void onFailure(@NonNull CustomizationCallback.FetchError error) {
        AccountsPanel.resetSkipReload(panel);
        activity.showToastText(AppState.getLanguageManager().lookupString("initial_setup_download_error"));
    }
}
