package app.support

import android.view.View
import android.view.accessibility.AccessibilityEvent
import app.history2.PlaybackController

class ChatAccessibilityDelegate(private val settings: PlaybackController) :
    View.AccessibilityDelegate() {
    /**
     * canResume is read on every event, so suppression tracks the controller's current state.
     */
    public override fun onInitializeAccessibilityEvent(host: View?, event: AccessibilityEvent?) {
        // Views are not initialized for accessibility while playback can be resumed
        if (settings.canResume()) {
            return
        }
        super.onInitializeAccessibilityEvent(host, event)
    }
}
