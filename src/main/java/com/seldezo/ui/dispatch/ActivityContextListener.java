/*
 * Bridges the activity's context-available callback to dependency injection: once a Context
 * exists, it calls the activity's injectDependencies, which acts only on its first call.
 */
package com.seldezo.ui.dispatch;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

final class ActivityContextListener implements OnContextAvailableListener {
    final Hilt_DispatchCallHistoryActivity activity;

    ActivityContextListener(final Hilt_DispatchCallHistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onContextAvailable(final Context context) {
        activity.injectDependencies();
    }
}
