package app.history

import android.content.DialogInterface
import com.seldezo.ui.settings.history.ReduceVoiceDialog

/**
 * A dialog dismiss listener.
 */
class DialogDismissListener(
    /**
     * Related dialog.
     */
    val dialog: ReduceVoiceDialog
) : DialogInterface.OnClickListener {
    /**
     * Dismisses the related dialog.
     * @param dialogInterface The dialog
     * @param i The button
     */
    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        // The button index is ignored; any press dismisses the wrapped dialog, not the passed
        // interface.
        dialog.dismiss()
    }
}
