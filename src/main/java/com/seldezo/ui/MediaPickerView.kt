/*
 * Declares a picker of attachment sources that a host screen drives. It exposes indexed options
 * with text and icons, a current index, a title and an owning activity. It reports open, busy,
 * capturing and empty states, and takes captured bitmaps and key events, each returning whether it
 * was handled.
 */
package com.seldezo.ui

import events.Event

public interface MediaPickerView {
    public abstract fun getSource(): AttachmentSource?
    public abstract fun reset()
    public abstract fun setEnabled(enabled: Boolean)
    public abstract fun onImageCaptured(bitmap: android.graphics.Bitmap, camera: Boolean, timeTaken: Long): Boolean
    public abstract fun setTitle(title: CharSequence)
    public abstract fun getItemText(index: Int): CharSequence?
    public abstract fun isBusy(): Boolean
    public abstract fun getTitle(): CharSequence?
    public abstract fun isCapturing(): Boolean
    public abstract fun getIndex(): Int
    public abstract fun getItemIcon(index: Int): android.graphics.drawable.Drawable?
    public abstract fun setSelection(index: Int)
    public abstract fun isEmpty(): Boolean
    public abstract fun isOpen(): Boolean
    public abstract fun onKeyEvent(event: Event): Boolean
    /**
     * Count of options that getItemText, getItemIcon and setSelection address by index.
     */
    public abstract fun getCount(): Int
    public abstract fun getActivity(): android.app.Activity?
}
