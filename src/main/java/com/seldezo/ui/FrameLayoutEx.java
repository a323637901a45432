/*
 * Extends FrameLayout with an optional drawable painted across the top edge after the children,
 * sized by a styled attribute height. Size changes are forwarded to a listener held only weakly,
 * so the view does not keep it alive. Enabling or disabling the layout walks the descendant tree,
 * stopping the walk at nested FrameLayoutEx views, whose own setEnabled override continues it.
 */
package com.seldezo.ui;

import androidx.annotation.Nullable;
import com.ibnux.banten.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

public class FrameLayoutEx extends FrameLayout {
    @Nullable
    private Drawable topForeground;
    private int topForegroundHeight;
    private WeakReference<SizeChangeListener> sizeListener;

    public FrameLayoutEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs, 0);
    }

    public FrameLayoutEx(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        applyAttributes(context, attrs, style);
    }

    /**
     * Created without attributes, so no top strip is drawn.
     */
    public FrameLayoutEx(Context context) {
        super(context);
    }

    private void applyAttributes(Context context, AttributeSet attrs, int style) {
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.FrameLayoutEx, style, 0);
            if (ta != null) {
                this.topForeground = ta.getDrawable(R.styleable.FrameLayoutEx_frameLayoutExTopForegroundDrawable);
                this.topForegroundHeight = ta.getDimensionPixelSize(R.styleable.FrameLayoutEx_frameLayoutExTopForegroundHeight, 0);
                ta.recycle();
            }
            // A ViewGroup without a background skips its own drawing by default; turning that off
            // lets draw run and paint the strip.
            if (this.topForeground != null && this.topForegroundHeight > 0) {
                setWillNotDraw(false);
            }
        }
    }

    private void setChildrenEnabled(View view, boolean enabled) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                child.setEnabled(enabled);
                // A nested FrameLayoutEx already walks its own children from its setEnabled
                // override, so recursing here would visit them twice.
                if (!(child instanceof FrameLayoutEx)) {
                    setChildrenEnabled(child, enabled);
                }
            }
        }
    }

    @Override
    public final void draw(Canvas canvas) {
        super.draw(canvas);
        // Drawn after super.draw so the strip lies over the children, spanning the full width and
        // topForegroundHeight pixels from the top.
        if (this.topForegroundHeight > 0 && this.topForeground != null) {
            this.topForeground.setBounds(0, 0, getWidth(), this.topForegroundHeight);
            this.topForeground.draw(canvas);
        }
    }

    @Override
    protected final void onSizeChanged(int w, int h, int wPrev, int hPrev) {
        super.onSizeChanged(w, h, wPrev, hPrev);
        if (this.sizeListener != null) {
            SizeChangeListener listener = (SizeChangeListener) this.sizeListener.get();
            if (listener != null) {
                listener.onViewSized(this, w, h);
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setChildrenEnabled(this, enabled);
    }

    public void setSizeEvents(@Nullable SizeChangeListener listener) {
        // Passing null removes the listener.
        this.sizeListener = listener != null ? new WeakReference<>(listener) : null;
    }

    public interface SizeChangeListener {
        void onViewSized(FrameLayoutEx frameLayoutEx, int w, int h);
    }
}
