package app.valvato

import app.core2.AudioRouteController
import events.Event
import app.health2.BatteryLevelMonitor
import app.message.VoiceInEnd
import com.seldezo.ui.camera.cropping.CropImageView
import com.seldezo.ui.camera.cropping.CropOverlayView
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Predicate

// test() checks the event code against the target set; onCropChanged() forwards to the target view;
// accept() uses kind 0 for PlugInHandler.emitFourthCount, 1 for AudioRouteController, otherwise BatteryLevelMonitor.
class DispatchPredicate(private val target: Any, private val kind: Int) : Consumer<Any>, CropOverlayView.Listener, Predicate<Any> {
    /**
     * Target must be a Set; the element type is not checked at runtime.
     */
    override fun test(c: Any): Boolean {
        @Suppress("UNCHECKED_CAST")
        val keys = target as Set<Any?>
        // Tests the event's code, not the event itself. A non-Event value throws.
        return keys.contains((c as Event).getCode())
    }

    override fun onCropChanged(inProgress: Boolean) = CropImageView.onCropWindowChanged(target as CropImageView, inProgress)

    // Consumer.accept
    override fun accept(c: Any) {
        when (kind) {
            0 -> PlugInHandler.emitFourthCount(target as PlugInHandler, c as Int)
            1 -> AudioRouteController.onWiredHeadsetChanged(target as AudioRouteController, c as Boolean)
            else -> (target as BatteryLevelMonitor).onLevelChanged(c as VoiceInEnd)
        }
    }
}
