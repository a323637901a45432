/*
 * Runs the owner's injectDependencies when androidx reports that the activity's context is
 * available; the passed context itself is not read.
 */
package com.seldezo.ui;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

final class ContextAvailableListener2 implements OnContextAvailableListener {

    final InjectedSeldezoActivity owner;

    @Override
    public final void onContextAvailable(Context context) {
        this.owner.injectDependencies();
    }

    ContextAvailableListener2(InjectedSeldezoActivity owner) {
        this.owner = owner;
    }
}
