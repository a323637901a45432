/*
 * Runs one of three screen actions chosen by kind. Kind 0 reports a connection result to the
 * add-PTT-button screen. Kind 1 shows the localized delete-channel error toast on the main
 * activity. Any other kind runs an ActivityRunnable of kind 2 on the profile activity's UI thread.
 */
package com.seldezo.ui;

import android.app.Activity;

import app.core2.AppState;

import java.util.Objects;

import app.chat.ActivityRunnable;

public final class UiActionRunnable2 implements Runnable {
    public final int kind;
    public final SeldezoActivityBase target;

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                AddPttButtonActivity.onConnectionResult((AddPttButtonActivity) this.target);
                return;
            case 1:
                {
                    SeldezoActivityBase activity = (MainActivity) this.target;
                    int code = MainActivity.REQUEST_CODE;
                    // A null target throws here, before the language manager is read.
                    Objects.requireNonNull(activity);
                    activity.showToastText(AppState.getLanguageManager().getString("delete_channel_error"));
                    return;
                }
            default:
                {
                    Activity activity = (ProfileActivity) this.target;
                    Objects.requireNonNull(activity);
                    // runOnUiThread runs the task at once when called on the UI thread, and
                    // otherwise posts it to that thread.
                    activity.runOnUiThread(new ActivityRunnable(activity, 2));
                    return;
                }
        }
    }

    public UiActionRunnable2(SeldezoActivityBase target, int kind) {
        this.kind = kind;
        this.target = target;
    }
}
