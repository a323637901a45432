/*
 * Sets each string emitted by an observed LiveData as the text of the stored TextView.
 */
package com.seldezo.onboarding.view;

import android.widget.TextView;

import androidx.lifecycle.Observer;

public final class SetTextObserver implements Observer {

    public final TextView textView;

    public SetTextObserver(TextView textView) {
        this.textView = textView;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object value) {
        TextView textView = this.textView;
        // Values that are not String fail this cast with ClassCastException.
        String text = (String) value;
        textView.setText(text);
    }
}
