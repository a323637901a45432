/*
 * A text view that swallows any Throwable raised during a focus change and clears the view's tint
 * before taking a background or compound drawable that Icons reports as tintable.
 */
package com.seldezo.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import androidx.annotation.Nullable;
import app.icons.Icons;

public class TextViewEx extends AppCompatTextView {

    public TextViewEx(Context context) {
        super(context);
    }

    public TextViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected final void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        try {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        } catch (Throwable ignore) {
            // Errors thrown by the framework during a focus change are ignored
        }
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        // Clearing the tint first keeps a tint already on the view from being applied over the new
        // tintable drawable.
        if (Icons.isTintable(background)) {
            Icons.clearTint(this);
        }

        super.setBackgroundDrawable(background);
    }

    @Override
    public void setCompoundDrawables(@Nullable Drawable left, @Nullable Drawable top, @Nullable Drawable right, @Nullable Drawable bottom) {
        // A tint is cleared if any one of the four drawables is tintable; nulls are passed to
        // isTintable as they are.
        if (Icons.isTintable(left) || Icons.isTintable(top) || Icons.isTintable(right) || Icons.isTintable(bottom)) {
            Icons.clearTint(this);
        }

        super.setCompoundDrawables(left, top, right, bottom);
    }

}
