/*
 * The Hilt_AdvancedViewModelActivity constructor registers this listener. When the activity
 * reports that its context is available, the listener calls the activity's inject method, which
 * injects only once.
 */
package com.seldezo.ui.viewmodel;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

final class ContextAvailableListener implements OnContextAvailableListener {
  final Hilt_AdvancedViewModelActivity activity;

  ContextAvailableListener(Hilt_AdvancedViewModelActivity activity) {
    this.activity = activity;
  }

  public final void onContextAvailable(Context context) {
    this.activity.inject();
  }
}
