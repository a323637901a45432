/*
 * Image view with the same alpha handling as ImageButtonEx: a normal and a disabled alpha, clamped
 * to 0–255, applied to the drawable only during onDraw while invalidation is muted. It also skips
 * layout requests raised while a drawable is being set, if neither width nor height is
 * WRAP_CONTENT.
 */
package com.seldezo.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;

import androidx.annotation.Nullable;
import app.icons.Icons;
import com.ibnux.banten.R;

public class ImageViewEx extends AppCompatImageView {
	private int normalAlpha = 255;
	/**
	 * Unlike the button, the default is 255, so a disabled view is drawn dimmed only when a
	 * disabled alpha attribute is set.
	 */
	private int disabledAlpha = 255;
	private boolean applyDisabledAlpha = true;
	// Set while the drawable's alpha is changed so that no invalidation is requested
	private boolean suppressInvalidate;
	private boolean inDrawableSet;

	public ImageViewEx(Context context) {
		super(context);
	}

	public ImageViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	public ImageViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle);
	}

	private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
		if (attrs == null) {
			return;
		}
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageViewEx, defStyleAttr, 0);
		// A null TypedArray leaves the defaults in place.
		if (a == null) {
			return;
		}
		normalAlpha = a.getInteger(R.styleable.ImageViewEx_imageViewExNormalAlpha, 255);
		if (normalAlpha < 0) {
			normalAlpha = 0;
		} else {
			normalAlpha = Math.min(normalAlpha, 255);
		}
		disabledAlpha = a.getInteger(R.styleable.ImageViewEx_imageViewExDisabledAlpha, 255);
		if (disabledAlpha < 0) {
			disabledAlpha = 0;
		} else {
			disabledAlpha = Math.min(disabledAlpha, 255);
		}
		a.recycle();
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
			if (a != 255) {
				suppressInvalidate = true;
				drawable.setAlpha(a);
				suppressInvalidate = false;
			}
		}
		// A failure in the superclass draw is swallowed, so the drawable's alpha is still set back
		// to 255 below.
		try {
			super.onDraw(canvas);
		} catch (Throwable ignored) {
		}
		if (drawable != null && a != 255) {
			suppressInvalidate = true;
			drawable.setAlpha(255);
			suppressInvalidate = false;
		}
	}

	@Override
	public final void requestLayout() {
		if (inDrawableSet) {
			ViewGroup.LayoutParams params = getLayoutParams();
			// Missing layout params fall through to a normal request; otherwise a drawable swap in
			// a view sized without WRAP_CONTENT causes no layout pass. Calls outside
			// setImageDrawable always pass through.
			if (params != null && params.width != ViewGroup.LayoutParams.WRAP_CONTENT && params.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
				return;
			}
		}
		super.requestLayout();
	}

	public void setApplyDisabledAlpha(boolean value) {
		if (applyDisabledAlpha != value) {
			applyDisabledAlpha = value;
			invalidate();
		}
	}

	@Override
	public void setImageDrawable(@Nullable Drawable drawable) {
		if (Icons.isTintable(drawable)) {
			Icons.clearTint(this);
		}
		// inDrawableSet marks the span in which requestLayout may be skipped, and is cleared right
		// after the superclass call.
		inDrawableSet = true;
		super.setImageDrawable(drawable);
		inDrawableSet = false;
	}
}
