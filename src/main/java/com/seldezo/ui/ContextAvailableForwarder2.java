/*
 * Calls injectDependencies on the owning ViewModelBaseActivity each time the context-aware
 * callback reports an available context; the context argument itself is not used.
 */
package com.seldezo.ui;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

final class ContextAvailableForwarder2 implements OnContextAvailableListener {
    final ViewModelBaseActivity owner;

    ContextAvailableForwarder2(ViewModelBaseActivity viewModelBaseActivity) {
        this.owner = viewModelBaseActivity;
    }

    @Override // androidx.activity.contextaware.OnContextAvailableListener
    public final void onContextAvailable(Context context) {
        this.owner.injectDependencies();
    }
}
