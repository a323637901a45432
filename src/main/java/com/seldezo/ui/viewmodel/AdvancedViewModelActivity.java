package com.seldezo.ui.viewmodel;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import androidx.lifecycle.LiveData;

import app.language.TextFormatter;

import javax.inject.Inject;

/**
 * Root of every screen: Hilt injection of the language manager, and the view state that the
 * visibility and enabled observers keep in step with their live data.
 */
public abstract class AdvancedViewModelActivity extends Hilt_AdvancedViewModelActivity {
    @Inject
    TextFormatter languageManager;

    protected AdvancedViewModelActivity() {
        super();
    }

    // Subclasses inject their own members here; each Hilt listener calls its own level once.
    protected void injectDependencies() {
        inject();
    }

    // Screen state that SeldezoActivityBase keeps: alive between create and finish, one current
    // dialog, and refreshes of content and appearance.
    public abstract boolean isAlive();

    @Nullable
    public abstract Dialog getCurrentDialog();

    public abstract void setCurrentDialog(Dialog value);

    public abstract void dismissCurrentDialog();

    public abstract void onUiRefresh();

    public abstract void onAppearanceChanged();

    // Screens fill their texts here once their views exist; they call it themselves.
    protected void onLoaded() {
    }

    // Called once the content is set up, before the screen is first shown.
    protected void onPrepare() {
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onPrepare();
    }

    // Both observers recompute the view from both sources: shown while the visibility data is
    // true, enabled while it is shown and the enabled data is not false.
    public static void onVisibilityChanged(AdvancedViewModelActivity activity, LiveData visibilityLiveData, LiveData enabledLiveData, View view) {
        boolean visible = Boolean.TRUE.equals(visibilityLiveData.getValue());
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
        view.setEnabled(visible && !Boolean.FALSE.equals(enabledLiveData.getValue()));
    }

    public static void onEnabledChanged(AdvancedViewModelActivity activity, LiveData visibilityLiveData, LiveData enabledLiveData, View view) {
        onVisibilityChanged(activity, visibilityLiveData, enabledLiveData, view);
    }

    // Drops the shown state so the next resume starts over.
    public static void reset(AdvancedViewModelActivity activity) {
        activity.recreate();
    }
}
