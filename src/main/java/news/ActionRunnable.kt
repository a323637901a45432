/*
 * Runnable that picks one of three actions on an untyped target by an integer kind: reloading
 * news, hiding a camera touch indicator, or invalidating a profile. A target of the wrong class
 * for its kind throws ClassCastException.
 */
package news

import com.seldezo.ui.camera.CameraCaptureActivity
import com.seldezo.ui.shareddevicesplugin.StartShiftProfile

internal class ActionRunnable(private val target: Any, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                (target as NewsLoader).loadNewsFromRetry()
            }
            1 -> {
                CameraCaptureActivity.hideTouchIndicator(target as CameraCaptureActivity)
            }
            else -> {
                (target as StartShiftProfile).invalidate()
            }
        }
    }
}
