package app.camera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.SystemClock
import com.seldezo.ui.MediaPickerView
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds, by key, what the image picker and the camera screens pass between them: the picture, its
 * caption, the caller that gets the picture and the screen told when it is done.
 */
object CameraResultStore {
    /** The request code the camera screens report under. */
    const val REQUEST_CAMERA = 35

    private val results = ConcurrentHashMap<String, CameraResult>()
    private val captions = ConcurrentHashMap<String, CaptionOverlay>()
    private val callbacks = ConcurrentHashMap<String, MediaPickerView>()
    private val listeners = ConcurrentHashMap<String, CameraResultListener>()

    @JvmStatic
    fun put(key: String, result: CameraResult) {
        results[key] = result
    }

    @JvmStatic
    fun get(key: String?): CameraResult? = key?.let { results[it] }

    @JvmStatic
    fun putCaption(key: String, caption: CaptionOverlay) {
        captions[key] = caption
    }

    @JvmStatic
    fun putCallback(key: String, callback: MediaPickerView) {
        callbacks[key] = callback
    }

    /** The caller waiting under the key; it stays stored for the result until clear. */
    @JvmStatic
    fun take(key: String?): MediaPickerView? = key?.let { callbacks[it] }

    @JvmStatic
    fun register(key: String, listener: CameraResultListener) {
        listeners[key] = listener
    }

    @JvmStatic
    fun unregister(key: String?) {
        key?.let { listeners.remove(it) }
    }

    @JvmStatic
    fun clear(key: String?) {
        key ?: return
        results.remove(key)
        captions.remove(key)
        callbacks.remove(key)
    }

    /**
     * Ends the picture under the key. A captured picture goes to the waiting caller first, with
     * its caption drawn in; then the registered screen gets the result code.
     */
    @JvmStatic
    fun setResult(key: String, captured: Boolean, resultCode: Int) {
        if (captured) {
            val result = results[key]
            val bitmap = result?.bitmap
            val callback = callbacks[key]
            if (bitmap != null && callback != null) {
                callback.onImageCaptured(withCaption(bitmap, captions.remove(key)), result.isFromLibrary, SystemClock.elapsedRealtime())
            }
        }
        listeners[key]?.onCameraResult(REQUEST_CAMERA, resultCode)
    }

    // The caption image is scaled to the picture's width, its top edge at the stored margin.
    private fun withCaption(bitmap: Bitmap, caption: CaptionOverlay?): Bitmap {
        caption ?: return bitmap
        val out = bitmap.copy(Bitmap.Config.ARGB_8888, true) ?: return bitmap
        val height = caption.image.height * out.width / caption.image.width.coerceAtLeast(1)
        Canvas(out).drawBitmap(caption.image, null, Rect(0, caption.marginTop, out.width, caption.marginTop + height), null)
        return out
    }
}
