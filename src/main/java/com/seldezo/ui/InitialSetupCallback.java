/*
 * Callback for an initial-setup customization fetch: both outcomes reset the accounts panel's
 * skip-reload flag, and failure also shows a localized download-error toast through the main
 * activity.
 */
package com.seldezo.ui;

import androidx.annotation.NonNull;
import app.ui.CustomizationCallback;
import app.core2.AppState;

final class InitialSetupCallback extends CustomizationCallback {
    final AccountsPanel fragment;
    final MainActivity activity;

    InitialSetupCallback(AccountsPanel accountsPanel, MainActivity mainActivity) {
        this.fragment = accountsPanel;
        this.activity = mainActivity;
    }

    @Override
    public final void onSuccess() {
        AccountsPanel.resetSkipReload(this.fragment);
    }

    @Override
    public final void onFailure(@NonNull CustomizationCallback.FetchError fetchError) {
        // Resetting first, as in onSuccess, leaves the panel's flag the same whichever way the
        // fetch ends.
        AccountsPanel.resetSkipReload(this.fragment);
        MainActivity mainActivity = this.activity;
        mainActivity.showToastText(AppState.getLanguageManager().getString("initial_setup_download_error"));
    }
}
