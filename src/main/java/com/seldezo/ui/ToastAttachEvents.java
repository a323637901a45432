/*
 * Handles attach and detach of a newly shown toast view. On the first attach it waits 100 ms on
 * the activity's uiHandler and then dismisses the toast this one replaced, which happens at most
 * once per instance. While attached it keeps a ToastViewListener registered in activityListeners
 * and removes it on detach. A repeat attach while a listener is registered does nothing.
 */
package com.seldezo.ui;

import android.view.View;

import java.lang.ref.WeakReference;

import view.events.AttachListener;

final class ToastAttachEvents implements AttachListener {
    final WeakReference popupRef;
    final SeldezoActivityBase.ToastCallbacks previousCallbacks;
    final SeldezoActivityBase.ToastCallbacks callbacks;
    final SeldezoActivityBase activity;
    private boolean attached;
    private EventListener attachListener;

    ToastAttachEvents(SeldezoActivityBase activity, WeakReference popupRef, SeldezoActivityBase.ToastCallbacks previousCallbacks, SeldezoActivityBase.ToastCallbacks callbacks) {
        this.activity = activity;
        this.popupRef = popupRef;
        this.previousCallbacks = previousCallbacks;
        this.callbacks = callbacks;
    }

    @Override
    public final void onViewAttached(View view) {
        if (attachListener != null) {
            return;
        }

        if (!attached) {
            attached = true;
            activity.uiHandler.postDelayed(() -> {
                attached = true;
                SeldezoActivityBase.dismissToastWindowCallback(popupRef, previousCallbacks);
            }, 100);
        }

        attachListener = new ToastViewListener(this, view);
        activity.activityListeners.onItemAdded(attachListener);
    }

    @Override
    public final void onViewDetached(View view) {
        activity.activityListeners.onItemRemoved(attachListener);
        attachListener = null;
    }
}
