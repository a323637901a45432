package presence

import android.content.DialogInterface
import com.seldezo.ui.MenuDialogController

/**
 * Listens to the status chooser dialog "Cancel" button event.
 */
internal class DismissListener(
    private val dialog: MenuDialogController
) : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface?, i: Int) {
        // Closes the chooser only. A chosen status was already applied on item click.
        dialog.dismiss()
    }
}
