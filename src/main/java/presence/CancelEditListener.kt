/*
 * Handles the Cancel button of the change-message dialog: it hides the soft keyboard for the text
 * field, then dismisses the dialog without saving anything.
 */
package presence

import android.content.DialogInterface
import com.seldezo.ui.BaseDialog
import com.seldezo.ui.ClearButtonEditText
import com.seldezo.ui.hideKeyboard

/**
 * Listens to the "Change message" dialog "Cancel" button event.
 */
internal class CancelEditListener(
    private val edit: ClearButtonEditText,
    private val dialog: BaseDialog
) : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface?, i: Int) {
        edit.hideKeyboard()
        dialog.dismiss()
    }
}
