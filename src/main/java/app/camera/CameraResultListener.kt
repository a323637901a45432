package app.camera

/** Told when the camera screens end the picture registered under its key. */
interface CameraResultListener {
    fun onCameraResult(requestCode: Int, resultCode: Int)
}
