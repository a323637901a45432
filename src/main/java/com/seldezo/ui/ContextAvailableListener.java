/*
 * Triggers dependency injection on a `BaseAddAccountActivity` once its context becomes available.
 * The activity registers this listener in its constructor.
 */
package com.seldezo.ui;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

final class ContextAvailableListener
implements OnContextAvailableListener
{
    final BaseAddAccountActivity activity;

    ContextAvailableListener(BaseAddAccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onContextAvailable(Context context) {
        activity.injectDependencies();
    }
}
