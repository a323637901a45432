/*
 * Closes the status chooser, then posts an ActionRunnable of kind 0 to the UI runner 50 ms later
 * so the change-message dialog opens after the chooser is gone.
 */
package presence

import android.content.DialogInterface
import app.chat.SessionManager
import app.core2.AppState
import com.seldezo.ui.MenuDialogController
import com.seldezo.ui.SeldezoActivity

/**
 * Listens to the status chooser dialog "Change message" button event.
 */
internal class PostDismissListener(
    private val dialog: MenuDialogController,
    private val client: SessionManager,
    private val activity: SeldezoActivity
) : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface?, i: Int) {
        dialog.dismiss()
        AppState.getUiRunner().postDelayed(ActionRunnable(client, activity, ActionRunnable.KIND_CHANGE_MESSAGE), 50)
    }
}
