/*
 * One click listener serving three screens, chosen by kind: 0 starts the profile screen's image
 * picker, 1 opens the camera preview's gallery, and any other kind opens a notification row's
 * details.
 */
package com.seldezo.ui

import android.view.View
import app.caldalor.NotificationSettingViewHolder
import com.seldezo.ui.camera.CameraPreviewActivity

class ClickDispatcher(val target: Any, val kind: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (kind) {
            0 -> {
                // The target must have the type its kind expects, or the cast throws
                // ClassCastException.
                val activity = target as MeshUserProfileActivity
                (activity.getHelper() as ProfilePictureEditor).pickImage(MeshProfileTextHandler(activity))
            }
            1 -> {
                val activity = target as CameraPreviewActivity
                CameraPreviewActivity.onGalleryClicked(activity)
            }
            else -> {
                (target as NotificationSettingViewHolder).onDetailsClicked()
            }
        }
    }
}
