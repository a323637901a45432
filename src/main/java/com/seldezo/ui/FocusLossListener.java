/*
 * Shared stateless focus listener that hides the soft keyboard for a view when it loses focus;
 * gaining focus does nothing.
 */
package com.seldezo.ui;

import android.view.View;

public final class FocusLossListener implements View.OnFocusChangeListener {
    public static final FocusLossListener INSTANCE = new FocusLossListener();

    private FocusLossListener() {
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            KeyboardUtils.hideViewKeyboard(view);
        }
    }
}
