/*
 * Clears the owner's soft-key labels and callbacks when its popup is dismissed.
 */
package app.buttons2

import android.content.DialogInterface

internal class PopupDismissListener(val owner: SonimKeyHandler): DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        owner.clearSoftKeys()
    }
}
