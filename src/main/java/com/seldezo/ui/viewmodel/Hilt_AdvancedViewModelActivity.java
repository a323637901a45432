/*
 * Hilt base class for AdvancedViewModelActivity. The constructor registers a
 * ContextAvailableListener, so inject runs once the activity's context is available. The component
 * manager is created lazily, and the default ViewModel factory is wrapped by Hilt's activity
 * factory.
 */
package com.seldezo.ui.viewmodel;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;

public abstract class Hilt_AdvancedViewModelActivity extends AppCompatActivity implements GeneratedComponentManagerHolder {
  private volatile ActivityComponentManager componentManager;

  private final Object lock;

  private boolean injected;

  Hilt_AdvancedViewModelActivity() {
    this.lock = new Object();
    this.injected = false;
    addOnContextAvailableListener(new ContextAvailableListener(this));
  }

  @Override
  public final ActivityComponentManager componentManager() {
    if (componentManager == null) {
      synchronized (lock) {
        // Double-checked locking: the second null check inside the lock stops two threads that
        // both saw null from each creating a manager. The volatile field makes the finished
        // manager visible to other threads.
        if (componentManager == null) {
          componentManager = new ActivityComponentManager(this);
        }
      }
    }
    return componentManager;
  }

  protected void inject() {
    // The flag makes injection happen at most once, even if inject is called again later. It casts
    // the component to AdvancedViewModelInjector.
    if (!injected) {
      injected = true;
      ((AdvancedViewModelInjector) generatedComponent()).inject(((AdvancedViewModelActivity) this));
    }
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  @Override
  public final ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
  }
}
