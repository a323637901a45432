/*
 * Fixed ToastCallbacks for a plain toast: it returns the text, icon and duration it was built
 * with, handles no keys, and ignores attach and dismiss calls. showToastInternal creates one when
 * no callbacks are supplied, so text-only toasts follow the same path as custom ones.
 */
package com.seldezo.ui;

import android.graphics.drawable.Drawable;

import events.Event;

final class ToastInfo implements SeldezoActivityBase.ToastCallbacks {
    final CharSequence text;
    final Drawable icon;
    final int duration;

    ToastInfo(CharSequence text, Drawable icon, int duration) {
        this.text = text;
        this.icon = icon;
        this.duration = duration;
    }

    @Override
    public final CharSequence getText() {
        return text;
    }

    @Override
    public final Drawable getIcon() {
        return icon;
    }

    @Override
    public final int getDuration() {
        return duration;
    }

    @Override
    public final boolean handleKey(Event item) {
        return false;
    }

    @Override
    public final void attachToast(SeldezoActivityBase.ToastRefreshListener listener) {
    }

    @Override
    public final void dismissToastCallback() {
    }
}
