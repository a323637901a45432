/*
 * Turns a stream of touch events into drag and fling callbacks on a GestureListener. A drag starts
 * only once the finger has moved touchSlop pixels from the last focus point, and it stays on until
 * the next down. Moves made while dragging feed a VelocityTracker, and on up its velocity decides
 * whether to fling. Subclasses share lastFocusX and lastFocusY and may reset them.
 */
package com.seldezo.ui.photoview.gestures;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import app.chat.Log2;

public class BaseGestureDetector implements GestureDetector2 {
	float lastFocusX;
	float lastFocusY;
	protected GestureListener listener;
	final float minFlingVelocity;

	private boolean isDragging;
	final float touchSlop;
	private VelocityTracker velocityTracker;

	public BaseGestureDetector(Context context) {
		final ViewConfiguration configuration = ViewConfiguration.get(context);
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		touchSlop = configuration.getScaledTouchSlop();
	}

	float getActiveX(MotionEvent event) {
		return event.getX();
	}

	float getActiveY(MotionEvent event) {
		return event.getY();
	}

	@Override
	public boolean isDragging() {
		return isDragging;
	}

	@Override
	public boolean isScaling() {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The unmasked action is compared, so pointer down and pointer up actions match no case
		// here.
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				velocityTracker = VelocityTracker.obtain();
				if (null != velocityTracker) {
					velocityTracker.addMovement(ev);
				} else {
					Log2.logInfo("Velocity tracker is null");
				}

				lastFocusX = getActiveX(ev);
				lastFocusY = getActiveY(ev);
				isDragging = false;
				break;
			case MotionEvent.ACTION_MOVE: {
				final float x = getActiveX(ev);
				final float y = getActiveY(ev);
				final float dx = x - lastFocusX, dy = y - lastFocusY;

				// Example: with touchSlop 8, dx 6 and dy 8 give a length of 10, so dragging
				// starts. The first onDrag then carries the whole 6,8 move since down, because
				// lastFocus only advances while dragging.
				if (!isDragging) {
					// Use Pythagoras to see if drag length is larger than
					// touch slop
					isDragging = Math.sqrt((dx * dx) + (dy * dy)) >= touchSlop;
				}

				if (isDragging) {
					// listener is dereferenced directly, so setListener must be called before any
					// drag arrives.
					listener.onDrag(dx, dy);
					lastFocusX = x;
					lastFocusY = y;

					if (velocityTracker != null) {
						velocityTracker.addMovement(ev);
					}
				}
				break;
			}
			case MotionEvent.ACTION_CANCEL:
				if (velocityTracker != null) {
					velocityTracker.recycle();
					velocityTracker = null;
				}
				break;
			case MotionEvent.ACTION_UP:
				if (isDragging) {
					if (velocityTracker != null) {
						lastFocusX = getActiveX(ev);
						lastFocusY = getActiveY(ev);

						// Compute velocity in pixels per second
						velocityTracker.addMovement(ev);
						velocityTracker.computeCurrentVelocity(1000);

						final float vX = velocityTracker.getXVelocity(), vY = velocityTracker.getYVelocity();

						// If the velocity is at least minVelocity, call
						// listener
						if ((Math.max(Math.abs(vX), Math.abs(vY)) >= minFlingVelocity)) {
							// Example: vX -1200, vY 300 and minFlingVelocity 100; the larger
							// magnitude, 1200, passes, and onFling receives the negated velocities
							// 1200 and -300.
							listener.onFling(lastFocusX, lastFocusY, -vX, -vY);
						}
					}
				}

				// Recycle Velocity Tracker
				if (velocityTracker != null) {
					velocityTracker.recycle();
					velocityTracker = null;
				}
				break;
		}

		return true;
	}

	@Override
	public void setListener(GestureListener listener) {
		this.listener = listener;
	}
}
