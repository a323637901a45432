/*
 * Dispatches a click by kind. Kind 0 casts the target to DispatchCallViewModel and calls
 * onHistoryClick. Any other kind casts it to EmergencyCountdownDialog and calls
 * `onCreateDialog$lambda$0` with it.
 */
package app.dispatch

import android.view.View
import com.seldezo.ui.EmergencyCountdownDialog

class DispatchClickListener(val target: Any?, val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (this.kind) {
            0 -> {
                val b: DispatchCallViewModel = this.target as DispatchCallViewModel
                b.onHistoryClick()
                return
            }
            else -> {
                val b: EmergencyCountdownDialog = this.target as EmergencyCountdownDialog
                EmergencyCountdownDialog.`onCreateDialog$lambda$0`(b)
                return
            }
        }
    }
}
