/*
 * Reacts to change notifications by posting ActionRunnable5 with code 2 for the profile activity
 * onto the UI runner, so the work runs on the UI thread.
 */
package com.seldezo.ui;

import app.addon.Callback;
import app.core2.AppState;

import java.util.Objects;

public final class ProfileRefreshCallback implements Callback {
    public final ProfileActivity activity;

    public ProfileRefreshCallback(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged() {
        ProfileActivity profileActivity = this.activity;
        // Fails at once on the notifying thread if no activity is held, rather than later inside
        // the posted task.
        Objects.requireNonNull(profileActivity);
        AppState.getUiRunner().post(new ActionRunnable5(profileActivity, 2));
    }
}
