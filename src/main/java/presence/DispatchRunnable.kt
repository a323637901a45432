/*
 * Defers one of four calls, chosen by kind, on a target object so it can be posted to a handler
 * such as the UI runner. The target is cast to the type the chosen call expects, so a target that
 * does not match its kind throws ClassCastException when run.
 */
package presence

import app.core2.BluetoothAudioManager
import com.seldezo.ui.ClearButtonEditText
import com.seldezo.ui.ProfileActivity
import com.seldezo.ui.SeldezoActivityBase
import com.seldezo.ui.KeyboardUtils

/**
 * Calls either `showKeyboard`, `startIfWanted`, `onChannelDeleteFailed` or `notifyAppState`,
 * depending on [kind].
 *
 * @param target The called object.
 *
 * @param kind   What function to call.
 */
internal class DispatchRunnable(
    private val target: Any,
    private val kind: Int
) : Runnable {
    override fun run() {
        when(kind) {
            KIND_SHOW_KEYBOARD          -> KeyboardUtils.showKeyboard(target as ClearButtonEditText)
            KIND_START_IF_WANTED        -> BluetoothAudioManager.startIfWanted(target as BluetoothAudioManager)
            KIND_ON_DELETE_CHANNEL_FAIL -> ProfileActivity.onChannelDeleteFailed(target as ProfileActivity)
            else                        -> SeldezoActivityBase.notifyAppState(target as SeldezoActivityBase)
        }
    }
    /**
     * Any kind not listed here, such as 3, reaches the notifyAppState branch.
     */
    companion object {
        const val KIND_SHOW_KEYBOARD          = 0
        const val KIND_START_IF_WANTED        = 1
        const val KIND_ON_DELETE_CHANNEL_FAIL = 2
    }
}
