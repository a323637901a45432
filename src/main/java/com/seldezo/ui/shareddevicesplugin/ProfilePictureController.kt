/*
 * Adapts a StartShiftProfile to the MediaPickerView interface. The bits of profileMode choose the
 * attachment source. The picker list offers a single delete item, and only while the profile holds
 * a photo bitmap. Captured images are cropped to a square and handed to every profile listener.
 * Choosing the delete item recycles and clears the bitmap, invalidates the profile and notifies
 * the listeners with null.
 */
package com.seldezo.ui.shareddevicesplugin

import app.core2.AppState
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import app.core2.ImageUtils
import app.icons.Icons
import com.seldezo.ui.AttachmentSource
import com.seldezo.ui.MediaPickerView
import com.seldezo.ui.SeldezoActivity
import com.seldezo.ui.SeldezoActivityBase
import events.Event

class ProfilePictureController(
    private val profile: StartShiftProfile
): MediaPickerView {

    /**
     * Bit 1 is take picture, bit 2 is choose image and bit 4 is browse; mode 5 gives
     * BROWSE_AND_CAMERA, mode 4 gives BROWSE, and modes 0, 1, 2 and 3 all fall through to CAMERA.
     */
    override fun getSource(): AttachmentSource {
        val takePicture = (profile.profileMode and 1) == 1
        val chooseImage = (profile.profileMode and 2) == 2
        val canBrowse = (profile.profileMode and 4) == 4
        return if (((takePicture || chooseImage) && canBrowse)) {
            AttachmentSource.BROWSE_AND_CAMERA
        } else {
            if (canBrowse) {
                AttachmentSource.BROWSE
            } else {
                AttachmentSource.CAMERA
            }
        }
    }

    override fun getIndex(): Int {
        return 960
    }

    override fun setTitle(title: CharSequence) {
    }

    override fun getTitle(): CharSequence {
        return AppState.getLanguageManager().lookupString("select_image")
    }

    /**
     * Compares the whole mode rather than bit 1, so mode 1 gives true while mode 5 gives false.
     */
    override fun isEmpty(): Boolean {
        return profile.profileMode == 1
    }

    override fun isOpen(): Boolean {
        return true
    }

    override fun reset() {
    }

    override fun getCount(): Int {
        // The list holds at most one item, so the index is not checked in getItemText, getItemIcon
        // or setSelection.
        return if (profile.photoBitmap != null) 1 else 0
    }

    override fun getItemText(index: Int): CharSequence {
        return AppState.getLanguageManager().lookupString("delete_picture")
    }

    override fun getItemIcon(index: Int): Drawable {
        return Icons.getDrawable("ic_delete")!!
    }

    override fun setSelection(index: Int) {
        // The bitmap is recycled before the reference is dropped; listeners then receive null with
        // isTaken false.
        profile.photoBitmap?.recycle()
        profile.photoBitmap = null
        profile.invalidate()
        profile.listeners.forEach {
            it.onBitmapChanged(null, false)
        }
    }

    override fun isBusy(): Boolean {
        return false
    }

    override fun setEnabled(enabled: Boolean) {
        // Only a SeldezoActivityBase context is affected; any other context ignores the call.
        if (profile.context is SeldezoActivityBase) {
            (profile.context as SeldezoActivityBase).setBusy(enabled)
        }
    }

    override fun isCapturing(): Boolean {
        return false
    }

    /**
     * Returns true on every path: after a failed crop, after an out-of-memory error while creating
     * the bitmap, and after listeners are notified.
     */
    override fun onImageCaptured(image: Bitmap, isTaken: Boolean, timeTaken: Long): Boolean {
        val cut = ImageUtils.cropToSquare(image)
        if (cut == null) {
            profile.logger.info("failed to create a cut bitmap")
            return true
        }
        try {
            val copy = Bitmap.createBitmap(cut)
            profile.listeners.forEach {
                it.onBitmapChanged(copy, isTaken)
            }
        } catch (ex: OutOfMemoryError) {
            profile.logger.error("failed to create a copy of a cut bitmap", ex)
            return true
        } finally {
            // Recycles the cropped bitmap only when cropping produced a new object, so the
            // caller's image is never recycled here.
            if (cut != image) {
                cut.recycle()
            }
        }
        return true
    }

    override fun getActivity(): Activity {
        // Throws ClassCastException unless the context is a SeldezoActivity.
        return profile.context as SeldezoActivity
    }

    override fun onKeyEvent(event: Event): Boolean {
        return false
    }
}
