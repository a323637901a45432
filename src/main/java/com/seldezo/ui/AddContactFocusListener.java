/*
 * Hides the soft keyboard for the add-contact screen whenever a view this listener is attached to
 * loses focus; gaining focus does nothing.
 */
package com.seldezo.ui;

import android.view.View;

import java.util.Objects;

public final class AddContactFocusListener implements View.OnFocusChangeListener {
    public final AddContactActivity activity;

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        AddContactActivity activity = this.activity;
        Objects.requireNonNull(activity);
        if (!hasFocus) {
            KeyboardUtils.hideKeyboard(activity);
        }
    }

    /**
     * The activity is kept because the keyboard helper needs it as its argument.
     */
    public AddContactFocusListener(AddContactActivity activity) {
        super();
        this.activity = activity;
    }
}
