/*
 * Context-available listener that calls the owner's injectDependencies, tying injection to the
 * moment the activity's context becomes available.
 */
package com.seldezo.ui;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

final class OnContextListener implements OnContextAvailableListener {
    final ComponentActivityBase owner;

    OnContextListener(ComponentActivityBase owner) {
        this.owner = owner;
    }

    @Override
    public final void onContextAvailable(Context context) {
        owner.injectDependencies();
    }
}
