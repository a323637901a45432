/*
 * Applies a LiveData value by mode. Mode 0 sets a string as a TextView's text, and any other mode
 * passes the string to NotificationSoundListener.onValueChanged.
 */
package com.seldezo.onboarding.view;

import android.widget.TextView;

import androidx.lifecycle.Observer;

import caldalor.NotificationSoundListener;

public final class TextOrActionObserver implements Observer {

    public final int mode;

    public final Object target;

    public TextOrActionObserver(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        switch (this.mode) {
            case 0:
                TextView textView = (TextView) this.target;
                String str = (String) obj;
                textView.setText(str);
                return;
            // Every mode except 0 comes here, so the target must be a NotificationSoundListener or
            // the cast throws.
            default:
                NotificationSoundListener.onValueChanged((NotificationSoundListener) this.target, (String) obj);
                return;
        }
    }
}
