/*
 * Image button that draws its drawable at a configurable alpha, with a separate alpha when
 * disabled, both clamped to 0–255 and read from the ImageViewEx style attributes. onDraw sets the
 * alpha on the drawable just for the draw and returns it to 255, muting invalidation meanwhile so
 * the change does not schedule another redraw. Presses are ignored unless the button is focusable
 * or clickable, and tintable drawables have the view's tint cleared.
 */
package com.seldezo.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;

import androidx.annotation.Nullable;
import app.icons.Icons;
import app.ui.AppGlobals;
import com.ibnux.banten.R;

public class ImageButtonEx extends AppCompatImageButton {
	private int normalAlpha = 255;
	/**
	 * 128 holds only for the one-argument constructor; when attributes are read, a missing
	 * disabled-alpha attribute gives 255.
	 */
	private int disabledAlpha = 128;
	private boolean applyDisabledAlpha = true;
	// Set while the drawable's alpha is changed so that no invalidation is requested
	private boolean suppressInvalidate;

	public ImageButtonEx(Context context) {
		super(context);
	}

	public ImageButtonEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	public ImageButtonEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle);
	}

	private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
		if (attrs != null) {
			try {
				TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageViewEx, defStyleAttr, 0);
				normalAlpha = a.getInteger(
						R.styleable.ImageViewEx_imageViewExNormalAlpha,
						255);
				if (normalAlpha < 0) {
					normalAlpha = 0;
				} else if (normalAlpha > 255) {
					normalAlpha = 255;
				}
				disabledAlpha = a.getInteger(
						R.styleable.ImageViewEx_imageViewExDisabledAlpha,
						255);
				if (disabledAlpha < 0) {
					disabledAlpha = 0;
				} else if (disabledAlpha > 255) {
					disabledAlpha = 255;
				}
				a.recycle();
			} catch (Throwable ex) {
				AppGlobals.getLogSink().error("Can't init ImageButtonEx", ex);
			}
		}
	}
	
	@Override
	public final void invalidate() {
		if (!suppressInvalidate) {
			super.invalidate();
		}
	}
	
	@Override
	public final void invalidate(int l, int t, int r, int b) {
		if (!suppressInvalidate) {
			super.invalidate(l, t, r, b);
		}
	}

	@Override
	public final void invalidate(Rect dirty) {
		if (!suppressInvalidate) {
			super.invalidate(dirty);
		}
	}

	@Override
	public final void onDraw(Canvas canvas) {
		int a = normalAlpha;
		Drawable drawable = this.getDrawable();
		if (drawable != null) {
			if (!isEnabled() && applyDisabledAlpha) {
				a = disabledAlpha;
			}
			// At 255 the drawable is left untouched, both before and after drawing.
			if (a != 255) {
				suppressInvalidate = true;
				drawable.setAlpha(a);
				suppressInvalidate = false;
			}
		}
		super.onDraw(canvas);
		if (drawable != null && a != 255) {
			suppressInvalidate = true;
			drawable.setAlpha(255);
			suppressInvalidate = false;
		}
	}

	public void setApplyDisabledAlpha(boolean value) {
		if (applyDisabledAlpha != value) {
			applyDisabledAlpha = value;
			invalidate();
		}
	}

	@Override
	public void setClickable(boolean clickable) {
		super.setClickable(clickable);
		// Refreshing the drawable state lets state-dependent drawables follow the new flag.
		this.refreshDrawableState();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		this.refreshDrawableState();
	}

	@Override
	public void setImageAlpha(int a) {
		if (a < 0) {
			a = 0;
		} else if (a > 255) {
			a = 255;
		}
		boolean repaint = false;
		if (this.getVisibility() == View.VISIBLE) {
			boolean enabled = this.isEnabled();
			// Repaint only when visible and the alpha currently in use changes. Example: enabled
			// with normal alpha 255, setImageAlpha(300) clamps to 255 and skips the repaint, while
			// setImageAlpha(100) repaints.
			repaint = (enabled && a != normalAlpha) || (!enabled && a != disabledAlpha);
		}
		normalAlpha = a;
		disabledAlpha = a;
		if (repaint) {
			this.invalidate();
		}
	}

	@Override
	public void setImageDrawable(@Nullable Drawable drawable) {
		if (Icons.isTintable(drawable)) {
			Icons.clearTint(this);
		}
		super.setImageDrawable(drawable);
	}

	public void setNormalImageAlpha(int a) {
		if (a < 0) {
			a = 0;
		} else if (a > 255) {
			a = 255;
		}
		// A disabled button draws with disabledAlpha when applyDisabledAlpha holds, so only an
		// enabled, visible button needs a repaint.
		boolean repaint = (a != normalAlpha) && this.isEnabled() && this.getVisibility() == View.VISIBLE;
		normalAlpha = a;
		if (repaint) {
			this.invalidate();
		}
	}

	@Override
	public void setPressed(boolean pressed) {
		// Only a press is filtered; releasing always reaches the superclass.
		if (pressed && !isFocusable() && !isClickable()) {
			return;
		}
		super.setPressed(pressed);
	}
}
