/*
 * Passes touches on a `ClearButtonEditText` to its static handler. The returned boolean tells
 * Android whether this listener consumed the touch.
 */
package com.seldezo.ui;

import android.view.MotionEvent;
import android.view.View;

public final class ClearButtonTouchListener
implements View.OnTouchListener
{
    public final ClearButtonEditText editText;

    public ClearButtonTouchListener(ClearButtonEditText editText) {
        this.editText = editText;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        return ClearButtonEditText.handleTouch(editText, event);
    }
}
