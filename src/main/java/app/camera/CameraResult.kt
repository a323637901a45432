package app.camera

import android.graphics.Bitmap

/**
 * A picture handed between the image picker and the camera, preview and crop screens. A raw camera
 * shot is not yet upright; the last flag is the picker's and camera's fromCapture (false for a
 * gallery pick, which is also never mirrored like a front-camera shot). The preview reads it back
 * as isFromLibrary into a field that it treats as a capture (retake opens the camera).
 */
class CameraResult(val bitmap: Bitmap?, val isUpright: Boolean, val isFromLibrary: Boolean) {
    val isMirrored: Boolean
        get() = isFromLibrary
}
