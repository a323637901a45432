/*
 * Wraps the Google MapView so that taps, double taps, long presses and the first layout are
 * reported to a MapViewEvents listener. A GestureDetector created on attach inspects every touch
 * before the map sees it. A gesture the listener consumes reaches the map only as a cancel.
 * laidOut turns true on the first layout after each attach and is reset on detach, so onMapLaidOut
 * fires once per attachment.
 */
package com.seldezo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.android.gms.maps.MapView;

public class MapViewEx extends MapView {
	private MapViewEvents events;
	private boolean laidOut;
	/**
	 * Null until the view is attached, so touches before that go straight to the map.
	 */
	private GestureDetector gestureDetector;

	interface MapViewEvents {
		boolean onTap(float x, float y, boolean doubleTap);

		boolean onLongPress2(float x, float y);

		void onMapLaidOut();
	}

	public MapViewEx(Context context) {
		super(context);
	}

	public MapViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public final boolean dispatchTouchEvent(MotionEvent motionEvent) {
		// A gesture the listener consumes is turned into a cancel and passed on as that, so the map
		// does not handle it as well.
		if (this.gestureDetector != null && this.gestureDetector.onTouchEvent(motionEvent)) {
			motionEvent.setAction(MotionEvent.ACTION_CANCEL);
			super.dispatchTouchEvent(motionEvent);
			return true;
		}
		return super.dispatchTouchEvent(motionEvent);
	}

	@Override
	protected final void onAttachedToWindow() {
		super.onAttachedToWindow();
		this.gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public final boolean onDoubleTapEvent(MotionEvent motionEvent) {
				if (MapViewEx.this.events != null) {
					return MapViewEx.this.events.onTap(motionEvent.getX(), motionEvent.getY(), true);
				}
				return false;
			}

			@Override
			public final void onLongPress(MotionEvent motionEvent) {
				if (MapViewEx.this.events != null) {
					MapViewEx.this.events.onLongPress2(motionEvent.getX(), motionEvent.getY());
				}
			}

			@Override
			public final boolean onSingleTapUp(MotionEvent motionEvent) {
				if (MapViewEx.this.events != null) {
					return MapViewEx.this.events.onTap(motionEvent.getX(), motionEvent.getY(), false);
				}
				return false;
			}
		});
	}

	@Override
	protected final void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		this.laidOut = false;
	}

	@Override
	protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Fires the listener only on the first layout since attach; later layouts do not repeat
		// it.
		if (!this.laidOut) {
			this.laidOut = true;
			if (this.events != null) {
				this.events.onMapLaidOut();
			}
		}
	}

	public void setEvents(MapViewEvents list) {
		this.events = list;
	}

	/**
	 * Overrides View.isLaidOut to report this flag rather than the framework's own state.
	 */
	@Override
	public final boolean isLaidOut() {
		return this.laidOut;
	}
}
