/*
 * Shows each emitted string as the error of a TextInputLayout. Null and empty strings are both
 * passed as null, which clears the error.
 */
package com.seldezo.onboarding.view;

import androidx.lifecycle.Observer;

import com.google.android.material.textfield.TextInputLayout;

public final class InputErrorObserver implements Observer {

    public final TextInputLayout textInputLayout;

    public InputErrorObserver(TextInputLayout textInputLayout) {
        this.textInputLayout = textInputLayout;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object value) {
        TextInputLayout textInputLayout = this.textInputLayout;
        // A value that is not a String throws ClassCastException before setError is reached.
        String str = (String) value;
        if (str == null || str.length() == 0) {
            str = null;
        }
        textInputLayout.setError(str);
    }
}
