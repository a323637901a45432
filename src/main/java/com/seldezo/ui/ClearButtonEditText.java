/*
 * An EditText that shows a tappable clear button at its right edge whenever it holds text. Every
 * text change, and every call to setClearButtonDrawable, runs updateClearButton. That method puts
 * a transparent placeholder bitmap in the right compound-drawable slot so the text layout leaves
 * room for the button, and dispatchDraw then paints the real drawable into that gap. handleTouch
 * treats a press in the reserved area as a clear request. Pre-IME key events go first to an
 * optional listener that the view holds only weakly.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

import app.core2.ImageUtils;
import com.ibnux.banten.R;

import java.lang.ref.WeakReference;

/*
 * The clear button itself is drawn in dispatchDraw; an empty drawable of the
 * same width is set as the right compound drawable to reserve space for it.
 */
public class ClearButtonEditText extends AppCompatEditText {
    public interface PreImeListener {
        boolean onPreImeKey(int keyCode, KeyEvent event);
    }

    /**
     * Held weakly so this view does not keep the listener alive; once it is collected, onKeyPreIme
     * falls back to the default handling.
     */
    private WeakReference<PreImeListener> listener;
    Drawable clearButtonDrawable;
    /**
     * Set by the ACTION_DOWN that clears the text and consumed by the next ACTION_UP, so both
     * halves of that gesture are reported as handled.
     */
    private boolean clearPressed;

    public ClearButtonEditText(Context context) {
        super(context);
        init(context, null, 0);
    }

    public ClearButtonEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ClearButtonEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        Drawable drawable = null;
        if (attrs != null) {
            // Only index 0 of the styleable is read; any exception while loading it leaves
            // drawable null, which means no clear button.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ClearButtonEditText, defStyleAttr, 0);
            if (a != null) {
                try {
                    drawable = a.getDrawable(0);
                } catch (Exception ignored) {
                }
                a.recycle();
            }
        }

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateClearButton();
            }
        });

        setOnTouchListener(new ClearButtonTouchListener(this));
        // Runs after the watcher and touch listener are attached, and sets the initial placeholder
        // state for the current text.
        setClearButtonDrawable(drawable);
    }

    public void setEvents(PreImeListener listener) {
        this.listener = listener != null ? new WeakReference<>(listener) : null;
    }

    @Override
    public final boolean onKeyPreIme(int keyCode, KeyEvent event) {
        PreImeListener l = listener != null ? listener.get() : null;
        if (l != null) {
            // A listener that returns true consumes the key before the input method and the
            // default handling see it.
            if (l.onPreImeKey(keyCode, event))
                return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The hint is removed during measurement so the measured size depends only on the text,
        // then restored. Each step is wrapped on its own, so a failure in one step does not skip
        // the others.
        final CharSequence hint = getHint();
        try {
            setHint(null);
        } catch (Throwable ignored) {
        }
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (Throwable ignored) {
        }
        try {
            setHint(hint);
        } catch (Throwable ignored) {
        }
    }

    public Drawable getClearButtonDrawable() {
        return clearButtonDrawable;
    }

    public void setClearButtonDrawable(Drawable drawable) {
        clearButtonDrawable = drawable;
        updateClearButton();
    }

    private void updateClearButton() {
        Drawable clearButton = null;
        if (clearButtonDrawable != null) {
            int w = clearButtonDrawable.getIntrinsicWidth();
            // The placeholder is as wide as the icon plus half the left padding and one pixel
            // tall. For example, a 24 px icon with 16 px left padding gives a 32x1 transparent
            // bitmap.
            Bitmap empty = Bitmap.createBitmap(w + getPaddingLeft() / 2, 1, Bitmap.Config.ARGB_8888);
            empty.eraseColor(0);
            clearButton = new BitmapDrawable(getContext().getResources(), empty);
            clearButton.setBounds(0, 0, clearButton.getIntrinsicWidth(), 1);
        }

        Drawable[] drawables = getCompoundDrawables();
        // The placeholder is set only while there is text, and the other three compound drawables
        // are kept as they are.
        setCompoundDrawables(drawables[0], drawables[1], ImageUtils.isEmpty(getText()) ? null : clearButton, drawables[3]);
    }

    @Override
    protected final void dispatchDraw(Canvas canvas) {
        Drawable[] drawables = getCompoundDrawables();
        // A filled right slot is the signal that there is text, so the button is painted only
        // then.
        if (drawables[2] != null && clearButtonDrawable != null) {
            int w = clearButtonDrawable.getIntrinsicWidth();
            int h = clearButtonDrawable.getIntrinsicHeight();
            // The button starts where the reserved area begins, shifted by the same half left
            // padding that widened the placeholder. scrollX is added because the canvas scrolls
            // with the text.
            int left = getWidth() - getCompoundPaddingRight();
            left += getPaddingLeft() / 2;
            left += getScrollX();
            int top = getPaddingTop();
            // Centres the icon in the padded height. For example, with height 100, top and bottom
            // padding 10 and a 24 px icon: top = 10 + (100 - 24 - 20) / 2 = 38.
            top += ((getHeight() - h - getPaddingTop() - getPaddingBottom()) / 2);
            clearButtonDrawable.setBounds(left, top, left + w, top + h);
            clearButtonDrawable.draw(canvas);
        }
    }

    public static boolean handleTouch(ClearButtonEditText edit, MotionEvent event) {
        boolean result = false;
        // A hit is any press whose x lies beyond width minus the compound right padding, which is
        // the placeholder plus the right padding, and only while the placeholder is present.
        if (event.getAction() == MotionEvent.ACTION_DOWN && edit.getCompoundDrawables()[2] != null && event.getX() > edit.getWidth() - edit.getCompoundPaddingRight()) {
            edit.setText("");
            edit.updateClearButton();
            edit.clearPressed = true;
            result = true;
        } else if (event.getAction() == MotionEvent.ACTION_UP && edit.clearPressed) {
            edit.clearPressed = false;
            result = true;
        }
        return result;
    }
}
