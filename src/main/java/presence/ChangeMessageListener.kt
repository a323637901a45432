/*
 * Saves the change-message text when OK or Done is used: if the session is initialized, the
 * field's text, read through UiUtils.getTextOrNull, goes to setCurrentAccount and the keyboard
 * hides; the dialog is dismissed either way.
 */
package presence

import android.content.DialogInterface
import app.chat.SessionManager
import com.seldezo.ui.BaseDialog
import com.seldezo.ui.ClearButtonEditText
import com.seldezo.ui.UiUtils
import com.seldezo.ui.hideKeyboard

/**
 * Listens to the "Change message" dialog "OK" button event.
 */
internal class ChangeMessageListener(
    private val client: SessionManager,
    private val edit: ClearButtonEditText,
    private val dialog: BaseDialog
) : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface?, i: Int) {
        if (client.isInitialized) {
            client.setCurrentAccount(UiUtils.getTextOrNull(edit))
            edit.hideKeyboard()
        }
        dialog.dismiss()
    }
}
