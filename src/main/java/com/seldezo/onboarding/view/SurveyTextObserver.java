/*
 * Copies every string the observed LiveData emits into the stored TextView.
 */
package com.seldezo.onboarding.view;

import android.widget.TextView;

import androidx.lifecycle.Observer;

public final class SurveyTextObserver implements Observer {

    public final TextView textView;

    public SurveyTextObserver(TextView textView) {
        this.textView = textView;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object value) {
        TextView textView = this.textView;
        // Anything other than a String or null makes this cast throw.
        String text = (String) value;
        textView.setText(text);
    }
}
