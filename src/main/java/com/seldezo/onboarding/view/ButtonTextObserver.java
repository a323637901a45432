/*
 * Shows each string emitted by an observed LiveData as the text of a ProgressButton, used through
 * its TextView type.
 */
package com.seldezo.onboarding.view;

import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.seldezo.ui.ProgressButton;

public final class ButtonTextObserver implements Observer {

    public final ProgressButton progressButton;

    public ButtonTextObserver(ProgressButton progressButton) {
        this.progressButton = progressButton;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object value) {
        TextView textView = this.progressButton;
        // A value that is not a String throws ClassCastException here.
        String text = (String) value;
        textView.setText(text);
    }
}
