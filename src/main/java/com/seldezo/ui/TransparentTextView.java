/*
 * A text view whose text colours are redrawn with a fixed alpha, 160 of 255 by default. The alpha
 * is applied lazily in onDraw once after each change of colour or alpha.
 */
package com.seldezo.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class TransparentTextView extends AppCompatTextView {
    private int textAlpha = 160;
    private boolean alphaApplied;

    public TransparentTextView(Context context) {
        super(context);
    }

    public TransparentTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TransparentTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        if (!alphaApplied) {
            ColorStateList cl = getTextColors();
            if (cl != null) {
                // Calls the super setter so that alphaApplied is not reset. Otherwise each draw
                // would reapply the alpha and invalidate again. withAlpha replaces the alpha of
                // every state colour.
                super.setTextColor(cl.withAlpha(textAlpha));
            }
            alphaApplied = true;
        }
        super.onDraw(canvas);
    }

    public void setTextAlpha(int value) {
        alphaApplied = false;
        textAlpha = value;
        invalidate();
    }

    @Override
    public void setTextColor(ColorStateList colors) {
        alphaApplied = false;
        super.setTextColor(colors);
    }

    @Override
    public void setTextColor(int color) {
        // Routes the int overload through the ColorStateList one, so both ways of setting a colour
        // reset alphaApplied.
        setTextColor(ColorStateList.valueOf(color));
    }
}
