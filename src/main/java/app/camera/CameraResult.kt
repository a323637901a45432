package app.camera

import android.graphics.Bitmap

/**
 * A picture handed between the image picker and the camera, preview and crop screens. A raw camera
 * shot is not yet upright; the last flag tells a picture from the gallery, which is also never
 * mirrored like a front-camera shot.
 */
class CameraResult(val bitmap: Bitmap?, val isUpright: Boolean, val isFromLibrary: Boolean) {
    val isMirrored: Boolean
        get() = isFromLibrary
}
