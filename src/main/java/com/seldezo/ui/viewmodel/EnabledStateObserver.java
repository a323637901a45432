/*
 * Observer that ignores the emitted value and calls AdvancedViewModelActivity.onEnabledChanged
 * with its activity, both LiveData sources and the view. The handler therefore receives both
 * sources rather than only the changed value. VisibilityObserver holds the same four references.
 */
package com.seldezo.ui.viewmodel;

import android.view.View;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

public final class EnabledStateObserver implements Observer {
  public final AdvancedViewModelActivity activity;

  public final LiveData visibilityLiveData;

  public final LiveData enabledLiveData;

  public final View view;

  public EnabledStateObserver(AdvancedViewModelActivity activity, LiveData visibilityLiveData, LiveData enabledLiveData, View view) {
    this.activity = activity;
    this.visibilityLiveData = visibilityLiveData;
    this.enabledLiveData = enabledLiveData;
    this.view = view;
  }

  public final void onChanged(Object value) {
    AdvancedViewModelActivity.onEnabledChanged(this.activity, this.visibilityLiveData, this.enabledLiveData, this.view);
  }
}
