/*
 * Builds the gesture detector as a ScaleGestureDetectorImpl and attaches the given listener before
 * returning it.
 */
package com.seldezo.ui.photoview.gestures;

import android.content.Context;

public final class GestureDetectorFactory {
	public static GestureDetector2 create(Context context, GestureListener listener) {
		GestureDetector2 result = new ScaleGestureDetectorImpl(context);

		result.setListener(listener);
		return result;
	}
}
