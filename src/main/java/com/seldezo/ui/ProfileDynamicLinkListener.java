/*
 * Receives a generated dynamic-link URL for the profile screen and hands it to the UI runner,
 * wrapped in a DeferredUiTask with code 2, so the activity receives the URL through the posted
 * task.
 */
package com.seldezo.ui;

import app.core2.AppState;

import com.seldezo.client.dynamiclinks.DynamicLinkCallback;

import java.util.Objects;

public final class ProfileDynamicLinkListener implements DynamicLinkCallback {
    public final ProfileActivity activity;

    @Override
    public final void onLinkGenerated(String url) {
        ProfileActivity activity = this.activity;
        Objects.requireNonNull(activity);
        AppState.getUiRunner().post(new DeferredUiTask(activity, url, 2));
    }

    public ProfileDynamicLinkListener(ProfileActivity activity) {
        this.activity = activity;
    }
}
