package app.chat

import com.seldezo.ui.ChatController
import com.seldezo.ui.camera.CameraPreviewActivity

/** Runs the action selected by [kind] on [target]. */
class MultiActionRunnable(val target: kotlin.Any, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val stream = target as app.connection.MessageStream
                // Any Throwable from close() is ignored, so kind 0 never throws.
                try {
                    stream.close()
                } catch (ignored: Throwable) {
                }
            }
            // The value returned by getUserId() is discarded; only the call itself matters.
            1 -> {
                (target as SessionManager).getUserId()
            }
            2 -> {
                (target as ChatController).refreshPlaybackState()
            }
            3 -> {
                (target as CameraPreviewActivity).focusConfirmButton()
            }
            else -> {
                (target as app.overlay.Overlay).setState(3)
            }
        }
    }
}
