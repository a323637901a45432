/*
 * Runs the activity's dependency injection through a component cast to WelcomeInjector, as soon as
 * a context is available to the activity.
 */
package com.seldezo.ui;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

public abstract class Hilt_WelcomeActivity extends ConsumerSeldezoActivity {
  private boolean injected = false;

  Hilt_WelcomeActivity() {
    addOnContextAvailableListener(new OnContextAvailableListener() {
      @Override
      public void onContextAvailable(Context context) {
        inject();
      }
    });
  }

  @Override
  protected final void inject() {
    // The flag keeps repeated inject() calls from injecting twice.
    if (!injected) {
      injected = true;
      ((WelcomeInjector) generatedComponent()).inject((WelcomeActivity) this);
    }
  }
}
