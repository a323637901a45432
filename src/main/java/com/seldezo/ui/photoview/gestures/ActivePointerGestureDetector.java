/*
 * Follows one chosen pointer through multi-touch input and feeds its coordinates to
 * BaseGestureDetector's drag and fling logic. onTouchEvent updates the active pointer id from the
 * action and recomputes activePointerIndex for this event. It then calls the base handler, which
 * reads positions through the overridden getActiveX and getActiveY.
 */
package com.seldezo.ui.photoview.gestures;

import android.content.Context;
import android.view.MotionEvent;

import com.seldezo.ui.photoview.PhotoViewCompat;

public class ActivePointerGestureDetector extends BaseGestureDetector {
	private int activePointerId = -1;
	private int activePointerIndex = 0;

	ActivePointerGestureDetector(Context context) {
		super(context);
	}

	@Override
	float getActiveX(MotionEvent ev) {
		try {
			// findPointerIndex returns -1 for an id that is absent from the event, and getX(-1)
			// throws, so the catch falls back to the first pointer.
			return ev.getX(activePointerIndex);
		} catch (Exception e) {
			return ev.getX();
		}
	}

	@Override
	float getActiveY(MotionEvent ev) {
		try {
			return ev.getY(activePointerIndex);
		} catch (Exception e) {
			return ev.getY();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				activePointerId = ev.getPointerId(0);
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				activePointerId = -1;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				final int pointerIndex = PhotoViewCompat.getSecondByte(ev.getAction());
				final int pointerId = ev.getPointerId(pointerIndex);
				if (pointerId == activePointerId) {
					// This was our active pointer going up. Choose a new
					// active pointer and adjust accordingly.
					final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
					activePointerId = ev.getPointerId(newPointerIndex);
					// Moving the focus to the new pointer keeps the next move delta from jumping
					// by the distance between the two fingers.
					lastFocusX = ev.getX(newPointerIndex);
					lastFocusY = ev.getY(newPointerIndex);
				}
				break;
		}

		activePointerIndex = ev.findPointerIndex(activePointerId != -1 ? activePointerId : 0);
		try {
			return super.onTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// invalid pointer data; treat the event as handled
			return true;
		}
	}
}
