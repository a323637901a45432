/*
 * A check box that lets one listener intercept clicks and another observe visibility calls.
 * performClick asks the ClickListener first and skips the normal click handling, including the
 * toggle, when it returns true. setVisibility reports each call after applying it. The click
 * listener is dropped on detach, while the visibility listener is kept.
 */
package com.seldezo.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

public class CheckBoxEx extends AppCompatCheckBox {
	public CheckBoxEx(Context context) {
		super(context);
	}

	public CheckBoxEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CheckBoxEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected final void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Releasing the click listener on detach stops the view from holding a reference to it. A
		// reattached view needs setEvents to be called again.
		clickEvents = null;
	}

	/**
	 * Custom click handler.
	 */
	public interface ClickListener {
		boolean onPerformClick(CheckBoxEx view);
	}

	private ClickListener clickEvents;

	/**
	 * Sets custom handlers for click events.
	 */
	public void setEvents(ClickListener clickEvents) {
		this.clickEvents = clickEvents;
	}

	@Override
	public final boolean performClick() {
		ClickListener events = this.clickEvents;
		if ((events != null) && events.onPerformClick(this)) {
			return true;
		}
		return super.performClick();
	}

	/**
	 * Custom visibility changed handler.
	 */
	public interface VisibilityListener {
		/** Called after view visibility has been changed. */
		void onVisibilityChanged(CheckBoxEx view, int visibility);
	}

	private VisibilityListener visibilityEvents;

	/**
	 * Sets custom handlers for visibility changes events.
	 */
	public void setVisibilityEvents(VisibilityListener visibilityEvents) {
		this.visibilityEvents = visibilityEvents;
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// Read into a local once, so the null check and the call use the same listener.
		VisibilityListener events = this.visibilityEvents;
		if (events != null) {
			events.onVisibilityChanged(this, visibility);
		}
	}
}
