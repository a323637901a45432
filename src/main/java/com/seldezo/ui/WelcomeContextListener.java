/*
 * Runs the welcome activity's dependency injection when a context becomes available, so injected
 * fields are set as soon as the activity has a context.
 */
package com.seldezo.ui;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

final class WelcomeContextListener implements OnContextAvailableListener {
    final Hilt_WelcomeActivity activity;

    WelcomeContextListener(Hilt_WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onContextAvailable(Context context) {
        this.activity.injectDependencies();
    }
}
