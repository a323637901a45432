/*
 * Enables pinch-zoom and pan on a gallery image, through an Attacher, only while the view is
 * attached, active and showing a loaded full-size image. Attach, detach, resize, drawable changes
 * and setActive each re-check those conditions in updatePhotoView, which creates or drops the
 * Attacher. Matrix changes from the Attacher go to updateZoomState, which uses the scaled flag to
 * report each zoom transition to the Listener once.
 */
package com.seldezo.ui;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.seldezo.ui.photoview.Attacher;

public class GalleryImageView extends HistoryImageView implements Attacher.OnScaleChangeListener, Attacher.OnViewTapListener, Attacher.OnMatrixChangeListener {
	private Attacher photoView;
	private Listener events;
	private boolean attached;
	private boolean active;
	/**
	 * Last zoom state reported to the listener; true means onImageActivated was sent without a
	 * matching onImageDeactivated yet.
	 */
	private boolean scaled;

	public GalleryImageView(Context context) {
		super(context);
		applyDefaultScaleType();
	}

	public GalleryImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyDefaultScaleType();
	}

	public GalleryImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		applyDefaultScaleType();
	}

	private void updatePhotoView() {
		boolean shouldCreate = attached && active && fullSize && loaded;
		if (shouldCreate) {
			if (photoView == null) {
				// The matrix is reset to plain fit-center before the Attacher is built, so it
				// starts from the unzoomed layout, at scale 1 within the range 1 to 9.
				setScaleType(ScaleType.FIT_CENTER);
				setImageMatrix(null);
				photoView = new Attacher(GalleryImageView.this);
				photoView.setMinimumScale(1.0f);
				photoView.setMaximumScale(9.0f);
				photoView.setMediumScale(3.0f);
				photoView.setScale(1.0f);
				photoView.setOnScaleChangeListener(GalleryImageView.this);
				photoView.setOnViewTapListener(GalleryImageView.this);
				photoView.setOnMatrixChangeListener(GalleryImageView.this);
			}
		} else {
			releasePhotoView();
		}
	}

	private void releasePhotoView() {
		if (photoView == null) {
			return;
		}
		photoView.cleanup();
		photoView = null;
		setScaleType(ScaleType.FIT_CENTER);
		setImageMatrix(null);
		// Releasing while zoomed ends the zoomed period, so the listener gets onImageDeactivated
		// here instead of from a matrix change.
		if (scaled) {
			scaled = false;
			if (events != null) {
				events.onImageDeactivated(this);
			}
		}
	}

	// Every zoom or pan moves the matrix, so the listener hears of both.
	@Override
	public final void onMatrixChanged(RectF rect) {
		updateZoomState();
	}

	/**
	 * Without an Attacher the view counts as unscaled. Example: zooming in from 1 sends
	 * onImageActivated, panning while zoomed sends onImageStateUpdated, returning to scale 1 sends
	 * onImageDeactivated, and changes while unzoomed send nothing.
	 */
	public final void updateZoomState() {
		boolean updatedScaled = false;
		if (photoView != null) {
			updatedScaled = photoView.isScaled();
		}
		if (scaled != updatedScaled) {
			scaled = updatedScaled;
			if (events != null) {
				if (updatedScaled) {
					events.onImageActivated(this);
				} else {
					events.onImageDeactivated(this);
				}
			}
		} else if (scaled) {
			if (events != null) {
				events.onImageStateUpdated(this);
			}
		}
	}

	@Override
	public final void onScale(float scaleFactor, float focusX, float focusY) {
	}

	@Override
	public final void onViewTap(View view, float x, float y) {
		if (events != null) {
			events.onImageTapped(this);
		}
	}

	@Override
	protected final void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;
		updatePhotoView();
	}

	@Override
	protected final void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		attached = false;
		updatePhotoView();
	}

	@Override
	protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The Attacher is dropped and rebuilt so that it is set up for the new size.
		releasePhotoView();
		updatePhotoView();
	}

	@Override
	protected final void onImageSet(String key) {
		if (events != null) {
			events.onImageError(this, key);
		}
	}

	public void setActive(boolean active) {
		this.active = active;
		updatePhotoView();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		// Releasing first means the Attacher never outlives the drawable it was set up for;
		// updatePhotoView then re-checks the conditions for the new one.
		releasePhotoView();
		super.setImageDrawable(drawable);
		updatePhotoView();
	}
	
	public void setEvents(Listener events) {
		this.events = events;
	}

	@Override
	public final void reset() {
		// super.reset() clears the drawable through setImageDrawable, which still reports any
		// zoomed state to the listener before events is cleared here.
		super.reset();
		active = false;
		events = null;
	}

	/**
	 * Back to the plain fit-center layout (GalleryActivity, for pages next to the current one).
	 */
	public final void resetZoom() {
		applyDefaultScaleType();
	}

	private void applyDefaultScaleType() {
		setScaleType(ScaleType.FIT_CENTER);
	}

	public interface Listener {
		void onImageActivated(GalleryImageView view);
		void onImageDeactivated(GalleryImageView view);
		void onImageStateUpdated(GalleryImageView view);
		void onImageTapped(GalleryImageView view);
		void onImageError(GalleryImageView view, String key);
	}
}
