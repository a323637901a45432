/*
 * A FrameLayoutEx whose children can be shown or hidden by index, either at once or with a slide
 * in from one edge, and which lets an outside OnTouchListener take touches before normal dispatch.
 * hideMode chooses GONE over INVISIBLE for hidden children, and duration sets the slide length in
 * milliseconds, 100 by default.
 */
package com.seldezo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class SlidingFrameLayout extends FrameLayoutEx {
	private View.OnTouchListener touchListener;
	private int duration = 100;
	private boolean hideMode;

	public SlidingFrameLayout(@NonNull Context context) {
		this(context, null);
	}

	public SlidingFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDispatchTouchEventListener(View.OnTouchListener listener) {
		touchListener = listener;
	}

	public void setHideMode(boolean value) {
		hideMode = value;
	}

	public void setDuration(int value) {
		// Negative values clamp to 0; for example, -50 gives a 0 ms slide.
		duration = value < 0 ? 0 : value;
	}

	public final void setChildVisibility(int index, boolean visible) {
		// An out-of-range index is ignored; any running slide is cleared first so it can't outlast
		// the new visibility.
		if (index >= 0 && index < getChildCount()) {
			View child = getChildAt(index);
			if (child != null) {
				child.clearAnimation();
				child.setAnimation(null);
				child.setVisibility(visible ? View.VISIBLE : hideMode ? View.GONE : View.INVISIBLE);
			}
		}
	}

	public final void animateChildVisibility(int index, boolean visible, int animation, Runnable completion) {
		if (index >= 0 && index < getChildCount()) {
			View child = getChildAt(index);
			// Only a real change animates: a call that matches the current state does nothing, and
			// its completion never runs. GONE and INVISIBLE both count as not visible.
			if (child != null && (child.getVisibility() == View.VISIBLE) != visible) {
				Animation a = null;
				// 2 slides from the left, 3 from the top, 4 from the right, 5 from the bottom; other values don't animate.
				switch (animation) {
				case 2:
					// Offsets are fractions of the child's own size. For example, showing with 2
					// moves X from -1.0 (one width to the left) to 0, and hiding moves it from 0
					// to -1.0.
					a = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, visible ? -1.0f : 0.0f, TranslateAnimation.RELATIVE_TO_SELF,
							visible ? 0.0f : -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
					break;
				case 3:
					a = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF,
							0.0f, TranslateAnimation.RELATIVE_TO_SELF, visible ? -1.0f : 0.0f, TranslateAnimation.RELATIVE_TO_SELF, visible ? 0.0f : -1.0f);
					break;
				case 4:
					a = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, visible ? 1.0f : 0.0f, TranslateAnimation.RELATIVE_TO_SELF,
							visible ? 0.0f : 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
					break;
				case 5:
					a = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF,
							0.0f, TranslateAnimation.RELATIVE_TO_SELF, visible ? 1.0f : 0.0f, TranslateAnimation.RELATIVE_TO_SELF, visible ? 0.0f : 1.0f);
					break;
				}

				if (a != null) {
					a.setInterpolator(new DecelerateInterpolator());
					a.setDuration(duration);
					// With fillAfter false the view returns to its layout position when the slide
					// ends; the visibility set below decides whether it stays shown.
					a.setFillAfter(false);
					if (completion != null) {
						a.setAnimationListener(new RunnableAnimationListener(completion));
					}
				}

				child.setAnimation(a);
				child.setVisibility(visible ? View.VISIBLE : hideMode ? View.GONE : View.INVISIBLE);

				// With no animation chosen, completion runs at once, so callers get a callback
				// either way when the visibility changes.
				if (a == null && completion != null) {
					completion.run();
				}
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The listener is dropped on detach and must be set again after the view is reattached.
		touchListener = null;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// When the listener returns true, the event is consumed and the children never see it.
		if (touchListener != null && touchListener.onTouch(this, ev))
			return true;
		return super.dispatchTouchEvent(ev);
	}
}
