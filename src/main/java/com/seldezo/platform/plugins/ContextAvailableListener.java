/*
 * Bridges the activity's context-available callback to dependency injection: once a context
 * exists, it asks the owning activity to inject its dependencies.
 */
package com.seldezo.platform.plugins;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

final class ContextAvailableListener implements OnContextAvailableListener {
    final Hilt_PlugInActivity activity;
  ContextAvailableListener(Hilt_PlugInActivity activity) {
    this.activity = activity;
  }
  @Override
  public final void onContextAvailable(Context context) {
    activity.injectDependencies();
  }
}
