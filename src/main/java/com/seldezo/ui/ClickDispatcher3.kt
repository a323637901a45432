/*
 * Routes a view click by id: 0 invokes target as a lambda, 1 calls ChatController.onViewClick, 2
 * starts a profile share, and any other id zooms the camera in.
 */
package com.seldezo.ui

import android.view.View
import com.seldezo.ui.camera.CameraCaptureActivity

class ClickDispatcher3(val target: Any, val id: Int) : View.OnClickListener {
	override fun onClick(view: View) {
		// The target must have the type its id expects, or the cast throws.
		when (id) {
			0 -> {
				@Suppress("UNCHECKED_CAST")
				val onCancel = target as () -> Any?
				onCancel()
				return
			}
			1 -> (target as ChatController).onViewClick()
			2 -> ProfileActivity.startShare(target as ProfileActivity)
			else -> CameraCaptureActivity.zoomIn(target as CameraCaptureActivity)
		}
	}
}
