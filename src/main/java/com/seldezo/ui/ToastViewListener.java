/*
 * An event listener registered while a toast view is attached. For each event it takes the toast
 * callbacks held weakly in the view's tag and, if their handleKey returns true, shows the toast
 * again through showToastWithDelay with duration 0. Events are ignored once the activity is not
 * alive, or when the view, the tag or the callbacks are gone.
 */
package com.seldezo.ui;

import android.view.View;

import java.lang.ref.WeakReference;

import androidx.annotation.NonNull;

import events.Event;

final class ToastViewListener implements EventListener {
    private final WeakReference<View> viewRef;
    final ToastAttachEvents attachEvents;

    ToastViewListener(ToastAttachEvents attachEvents, View view) {
        this.attachEvents = attachEvents;
        this.viewRef = new WeakReference<>(view);
    }

    @Override
    public final void showItem(@NonNull Event item) {
        if (!attachEvents.activity.isAlive()) {
            return;
        }

        View v = viewRef.get();
        if (v == null) {
            return;
        }

        Object tag = v.getTag();
        if (!(tag instanceof WeakReference)) {
            return;
        }

        Object pointer = ((WeakReference) tag).get();
        if (pointer instanceof SeldezoActivityBase.ToastCallbacks) {
            if (((SeldezoActivityBase.ToastCallbacks) pointer).handleKey(item)) {
                SeldezoActivityBase.showToastWithDelay(attachEvents.activity, 0, attachEvents.callbacks);
            }
        }
    }
}
