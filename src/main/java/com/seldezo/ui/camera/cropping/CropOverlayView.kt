package com.seldezo.ui.camera.cropping

/**
 * The crop window overlay as its listeners see it: told when the window changes, during a drag or
 * once it ends.
 */
interface CropOverlayView {
    interface Listener {
        fun onCropChanged(inProgress: Boolean)
    }
}
