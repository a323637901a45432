package com.seldezo.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;

import java.util.ArrayList;

import app.chat.SessionManager;
import app.channel.ChatEntry;
import events.Event;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Base for a panel hosted by MainActivity. activity and container are cleared by release(), so
 * both can be null afterwards, while presenter stays set for the panel's whole life.
 */
public abstract class ActivityPanel {

    boolean finished;

    ActivityPanel(@NonNull MainActivity activity, @NonNull ViewGroup container, @NonNull SessionManager presenter) {
        this.activity = activity;
        this.container = container;
        this.presenter = presenter;
    }

    @Nullable
    MainActivity activity;
    @Nullable
    ViewGroup container;
    @NonNull
    final SessionManager presenter;

    public void initialize() {
    }

    public void onPause() {
    }

    public abstract void onResume();

    /**
     * Called on the host activity's start and stop.
     */
    public void onStart() {
    }

    public void onStop() {
    }

    /**
     * The host window gained or lost the input focus.
     */
    public void onFocusChanged(boolean focused) {
    }

    public void onAttach() {
    }

    void restoreState(@NonNull Bundle savedInstanceState) {
    }

    /**
     * Puts what the panel shows into the host's saved state, for restoreState.
     */
    public void onSaveState(@NonNull Bundle bundle) {
    }

    protected void onCreate() {
    }

    public abstract void onDestroy();

    public abstract void setVisible(boolean visible);

    public void setActive(boolean value) {
    }

    public boolean isReady() {
        return true;
    }

    public abstract boolean isShowing();

    @Nullable
    public abstract ChatEntry getController();

    /**
     * Only DetailsScreen instances count as tablet; no screen size is checked.
     */
    public boolean isTablet() {
        return this instanceof DetailsScreen;
    }

    /**
     * The host turned between portrait and landscape.
     */
    public void onLayoutChanged(boolean landscape) {
    }

    // menu

    public abstract boolean handleMenuItem(MenuItem item);

    /**
     * The panel puts items into the host's options menu.
     */
    public boolean hasMenu() {
        return false;
    }

    /**
     * By default context items are not handled, so the caller keeps looking.
     */
    public boolean onContextItem(MenuItem item) {
        return false;
    }

    public abstract void setItems(@NonNull ArrayList<AppBarItem> items);

    public abstract boolean handleActivityResult(int requestCode, Intent data);

    public void onFinish() {
    }

    /**
     * True when the panel handled Back itself.
     */
    public abstract boolean onBackPressed();

    public boolean canGoBack() {
        return false;
    }

    public void dispose() {
        release();
    }

    public abstract void onStatus(Event status);

    public abstract void updateContent();

    /**
     * The contact list or the selected contact's state changed.
     */
    public void onContactsChanged() {
    }

    /**
     * The contact list finished loading.
     */
    public void onContactsLoaded() {
    }

    public void onRefresh() {
    }

    public void updateTalkState() {
    }

    public void setLoading(boolean value) {
        paused = value;
    }

    public abstract void onShow();

    public abstract void onHide();

    /**
     * The panel was opened over the others, or closed.
     */
    public void onPopupShown() {
    }

    public void onClosed() {
    }

    final void showDialog(Dialog dlg) {
        // Read into a local once so the null check and the call see the same reference; after
        // release() these helpers do nothing.
        MainActivity activity = this.activity;
        if (activity != null) {
            activity.clearDialog(dlg);
        }
    }

    final void setDialog(Dialog dlg) {
        MainActivity activity = this.activity;
        if (activity != null) {
            activity.setCurrentDialog(dlg);
        }
    }

    public void refresh() {
        MainActivity activity = this.activity;
        if (activity != null) {
            activity.refreshUi();
        }
    }

    /**
     * Drops the activity and container references so the panel stops holding them.
     */
    public void release() {
        activity = null;
        container = null;
    }

    boolean paused;
}
