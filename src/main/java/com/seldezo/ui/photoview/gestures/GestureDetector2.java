/*
 * Touch detector contract: feed events in, query drag or scale state, and set callbacks.
 */
package com.seldezo.ui.photoview.gestures;

import android.view.MotionEvent;

public interface GestureDetector2 {
	boolean isDragging();

	boolean isScaling();

	boolean onTouchEvent(MotionEvent ev);

	void setListener(GestureListener listener);
}
