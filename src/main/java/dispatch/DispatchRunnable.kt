/*
 * Runs a deferred action selected by kind against one of four static targets, first casting first
 * and second to the types that target needs. DispatchCallController uses kind 0. Any kind other
 * than 0, 1 or 2 takes the last branch, and a mismatched argument type throws ClassCastException
 * when run.
 */
package dispatch

import app.calls.CallChannel
import app.channel.ChatEntry
import app.core2.BluetoothAudioManager
import app.ui.CustomizationCallback
import com.seldezo.ui.SendLocationActivity

/** Runs one of several deferred callbacks, chosen by [kind]. */
class DispatchRunnable(val first: Any, val second: Any, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> DispatchCallController.releaseChannelOnEnd(first as DispatchCallController, second as CallChannel)
            1 -> (first as CustomizationCallback).onFailure(second as CustomizationCallback.FetchError)
            2 -> {
                @Suppress("UNCHECKED_CAST")
                BluetoothAudioManager.notifyListenersNow(first as BluetoothAudioManager, second as (Any?) -> Unit)
            }
            else -> SendLocationActivity.showConfirmation(first as SendLocationActivity, second as ChatEntry)
        }
    }
}
