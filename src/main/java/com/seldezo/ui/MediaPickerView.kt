package com.seldezo.ui

import events.AppEvent

/**
 * Screen contract for picking media: options addressed by index, busy state, title, and camera,
 * gallery and crop flags.
 */
public interface MediaPickerView {
    public abstract fun getAttachmentSource(): AttachmentSource?
    public abstract fun dismiss()
    public abstract fun setBusy(z: Boolean)
    /**
     * camera tells whether the bitmap came from the camera; the Boolean result is the
     * implementer's.
     */
    public abstract fun onImageSelected(bitmap: android.graphics.Bitmap, camera: Boolean, timeTaken: Long): Boolean
    public abstract fun updateTitle(title: CharSequence)
    public abstract fun getOptionText(index: Int): CharSequence?
    public abstract fun isBusy(): Boolean
    public abstract fun getTitle(): CharSequence?
    public abstract fun isCameraAllowed(): Boolean
    public abstract fun getSelectedOption(): Int
    public abstract fun getOptionIcon(index: Int): android.graphics.drawable.Drawable?
    public abstract fun selectOption(index: Int)
    public abstract fun isCropEnabled(): Boolean
    public abstract fun isGalleryAllowed(): Boolean
    public abstract fun onEvent(event: AppEvent): Boolean
    /**
     * Count of options that getOptionText, getOptionIcon and selectOption address by index.
     */
    public abstract fun getOptionCount(): Int
    public abstract fun getActivity(): android.app.Activity?
}
