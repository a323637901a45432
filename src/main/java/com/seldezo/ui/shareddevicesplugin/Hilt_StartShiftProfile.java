/*
 * Base view class that runs Hilt field injection for StartShiftProfile while the view is being
 * constructed. Each constructor calls inject. The component manager is created lazily on first
 * use, by whichever of componentManager or generatedComponent is called first. There is no locking
 * around that creation.
 */
package com.seldezo.ui.shareddevicesplugin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;

public abstract class Hilt_StartShiftProfile extends View implements GeneratedComponentManagerHolder {
  private ViewComponentManager componentManager;
  private boolean injected;

  Hilt_StartShiftProfile(Context context) {
    super(context);
    inject();
  }

  Hilt_StartShiftProfile(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    inject();
  }

  Hilt_StartShiftProfile(Context context, @Nullable AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    inject();
  }

  @Override
  public final GeneratedComponentManager<?> componentManager() {
    if (componentManager == null) {
      componentManager = new ViewComponentManager(this, false);
    }
    return componentManager;
  }

  protected final void inject() {
    if (!injected) {
      // The flag is set before the component injects, so injection runs at most once per instance,
      // even if a constructor path calls inject again. The generated component is cast to
      // StartShiftProfileComponent, and this view is cast to StartShiftProfile.
      injected = true;
      ((StartShiftProfileComponent) generatedComponent()).inject(((StartShiftProfile) this));
    }
  }

  @Override
  public final Object generatedComponent() {
    if (componentManager == null) {
      componentManager = new ViewComponentManager(this, false);
    }
    return componentManager.generatedComponent();
  }
}
