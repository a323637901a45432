/*
 * Callbacks a detector invokes for drag deltas, for fling start and velocity, and for scale steps.
 */
package com.seldezo.ui.photoview.gestures;

public interface GestureListener {
	void onDrag(float dx, float dy);

	void onFling(float startX, float startY, float velocityX, float velocityY);

	void onScale(float scaleFactor, float focusX, float focusY);
}
