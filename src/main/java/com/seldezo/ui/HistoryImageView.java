/*
 * Holds one keyed image that can arrive in a small and a full-size version. setCurrentImage
 * chooses the key and the wanted size; transfer callbacks then offer images, canApplyImage filters
 * them, setImage moves them onto the UI thread, and applyImage shows them. A small image is also
 * kept in pendingRef as a fallback that restorePending or setCurrentImage can show again. The view
 * holds its own reference on currentRef and on pendingRef, and getImage adds one for its caller.
 */
package com.seldezo.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import app.core2.ImageHolder;
import app.history2.TransferListener;
import app.icons.DrawableProvider;
import app.icons.FileNode;
import app.profile2.ReferencedResource;

public class HistoryImageView extends ImageViewEx implements TransferListener {
	private FileNode pendingRef;
	private FileNode currentRef;
	private String currentKey;
	/**
	 * fullSize is the size wanted for currentKey; loaded is true once an image of that size is
	 * shown.
	 */
	boolean fullSize;
	boolean loaded;

	public HistoryImageView(Context context) {
		this(context, null, 0);
	}

	public HistoryImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HistoryImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	private boolean canApplyImage(String key, boolean full) {
		if (!isCurrentKey(key)) {
			return false;
		}
		// Example: full wanted, not loaded, nothing pending: both a full and a small image pass,
		// the small one as placeholder and fallback; once the full one is loaded and a small one
		// is kept, both are refused.
		return (full == fullSize && !loaded) || (!full && pendingRef == null);
	}

	private void applyImage(String key, boolean full, FileNode ref) {
		if (this.getParent() != null && isCurrentKey(key)) {
			if (full == fullSize || (!full && pendingRef == null)) {
				if (!loaded) {
					if (full == fullSize) {
						// loaded is set before the drawable changes, so subclasses reacting in
						// setImageDrawable already see it.
						loaded = true;
					}
					updateCurrentImage(ref, currentKey);
				}
				if (!full && pendingRef == null) {
					pendingRef = ref;
					pendingRef.addRef();
				}
			}
			onImageSet(key);
		}
	}

	private void updateCurrentImage(FileNode ref, String key) {
		currentKey = key;
    	if (currentRef != null) {
    		// The old reference is released before the new one is taken; a null ref or null
    		// metadata clears the displayed drawable.
    		currentRef.release();
    	}
    	currentRef = ref;
		Drawable d = null;
		if (currentRef != null) {
			currentRef.addRef();
			DrawableProvider metadata = currentRef.getMetadata();
			if (metadata != null) {
				d = metadata.get();
			}
		}
		setImageDrawable(d);
	}

	@Override
	public final void onDone(String key, FileNode ref, boolean full) {
		if (ref == null) {
			return;
		}
		if (canApplyImage(key, full)) {
			setImage(key, full, ref);
		}
	}

	@Override
	public final void onStarted(String key, boolean full) {
		
	}

	@Override
	public final boolean onCheck(String key, boolean full) {
		return getParent() != null && canApplyImage(key, full);
	}

	@Override
	public final void onData(String key, byte[] data, boolean full, String name) {
    	if (data == null) {
    		return;
    	}
		if (canApplyImage(key, full)) {
			ImageHolder img = new ImageHolder(data, 0);
			if (img.get() == null) {
				return;
			}
			ReferencedResource temp = new ReferencedResource(img, full ? "largepic" : "smallpic", 0L);
			temp.rename(name);
			// The wrapper's own addRef and release bracket setImage, so afterwards only the
			// references the view took itself remain.
			temp.addRef();
			setImage(key, full, temp);
			temp.release();
		}
	}

	/**
	 * Detaching drops every reference the view holds.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		reset();
	}

	public void setImage(final String key, final boolean full, final FileNode ref) {
    	if (ref == null) {
    		return;
    	}
    	long current = SeldezoBaseApplication.getInstance().getUiThreadId();
    	if (current != 0 && current == Thread.currentThread().getId()) {
    		applyImage(key, full, ref);
    		return;
		}
    	// Off the UI thread, or while its id is still 0, an extra reference keeps ref alive until
    	// the posted task has applied and released it.
    	ref.addRef();
    	final HistoryImageView that = this;
    	SeldezoBaseApplication.getInstance().post(() -> {
            that.applyImage(key, full, ref);
            ref.release();
        }, 0);
    }

	public final boolean isCurrentKey(String key) {
		String k = currentKey != null ? currentKey : "";
		key = key != null ? key : "";
		return k.equals(key);
	}

	public final String getCurrentKey() {
		return this.currentKey;
	}

	/**
	 * Example: same key, small image shown (fullSize false, loaded true), then full requested: the
	 * small image stays on screen and loaded drops to false so the full image is accepted. A new
	 * key drops both images and clears the display.
	 */
	public final void setCurrentImage(String key, boolean full) {
		if (!isCurrentKey(key)) {
			loaded = false;
			if (pendingRef != null) {
				pendingRef.release();
				pendingRef = null;
			}
			updateCurrentImage(null, key);
		} else if (!full) {
			loaded = pendingRef != null;
			updateCurrentImage(pendingRef, key);
		} else {
			if (!loaded) {
				updateCurrentImage(pendingRef, key);
			}
			if (!fullSize) {
				loaded = false;
			}
		}
		fullSize = full;
	}

	public final void restorePending() {
		if (!fullSize) {
			return;
		}
		fullSize = false;
		loaded = pendingRef != null;
		updateCurrentImage(pendingRef, currentKey);
	}

	public final boolean hasPendingImage(String key) {
		return this.isCurrentKey(key) && (pendingRef != null || loaded);
	}

	public final boolean hasLoadedImage(String key, boolean full) {
		return this.isCurrentKey(key) && full == fullSize && loaded;
	}

	public final boolean hasImage() {
		return pendingRef != null || loaded;
	}

	/**
	 * A small request prefers the shown small image, then the kept one; a full request returns
	 * only a loaded full image.
	 */
	public final FileNode getImage(boolean full) {
		if (full) {
			if (fullSize && loaded && currentRef != null) {
				currentRef.addRef();
				return currentRef;
			}
		} else {
			if (!fullSize && loaded && currentRef != null) {
				currentRef.addRef();
				return currentRef;
			}
			if (pendingRef != null) {
				pendingRef.addRef();
				return pendingRef;
			}
		}
		return null;
	}

	void onImageSet(String key) {
		
	}

	public void reset() {
		if (currentRef != null) {
			currentRef.release();
			currentRef = null;
		}
		currentKey = null;
		loaded = false;
		setImageDrawable(null);
		fullSize = false;
		loaded = false;
		if (pendingRef != null) {
			pendingRef.release();
			pendingRef = null;
		}
	}
}
