/*
 * Observer that ignores the emitted value and calls AdvancedViewModelActivity.onVisibilityChanged
 * with its activity, both LiveData sources and the view. EnabledStateObserver holds the same four
 * references but calls onEnabledChanged.
 */
package com.seldezo.ui.viewmodel;

import android.view.View;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

public final class VisibilityObserver implements Observer {
  public final AdvancedViewModelActivity activity;

  public final LiveData visibilityLiveData;

  public final LiveData enabledLiveData;

  public final View view;

  public VisibilityObserver(AdvancedViewModelActivity activity, LiveData visibilityLiveData, LiveData enabledLiveData, View view) {
    this.activity = activity;
    this.visibilityLiveData = visibilityLiveData;
    this.enabledLiveData = enabledLiveData;
    this.view = view;
  }

  @Override
  public final void onChanged(Object value) {
    AdvancedViewModelActivity.onVisibilityChanged(this.activity, this.visibilityLiveData, this.enabledLiveData, this.view);
  }
}
