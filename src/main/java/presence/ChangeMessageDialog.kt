/*
 * Keeps the change-message dialog in step with session events while it is visible. onReady
 * registers an event listener and keeps it in a field so onDismissed can unregister it and report
 * the dismissal to the application; the listener enables OK only while the session is initialized
 * and closes the dialog once a search starts.
 */
package presence

import app.chat.SessionManager
import com.seldezo.ui.BaseDialog
import com.seldezo.ui.ClearButtonEditText
import com.seldezo.ui.EventListener
import com.seldezo.ui.SeldezoBaseApplication
import com.seldezo.ui.hideKeyboard
import events.Event

/**
 * A dialog for editing the user's status message.
 *
 * @param client Backend.
 *
 * @param edit The message text field.
 */
internal class ChangeMessageDialog(
    private val client: SessionManager,
    private val edit: ClearButtonEditText
) : BaseDialog(false, true) {

    private var listener: EventListener? = null

    override fun onDismissed() {
        SeldezoBaseApplication.getInstance().onDialogDismissed()
        SeldezoBaseApplication.removeEventListener(listener);
        listener = null
    }

    override fun onReady() {
        val listener = object : EventListener {
            override fun showItem(event: Event) {
                when (event.code) {
                    // Event codes that refresh the "OK" button state
                    0, 1, 54, 21, 22, 23, 24 ->
                        setPositiveEnabled(client.isInitialized)

                    // Code 100 dismisses only if a search has become active; codes not listed are
                    // ignored.
                    100 ->
                        if (client.isSearchActive) {
                            edit.hideKeyboard()
                            this@ChangeMessageDialog.dismiss()
                        }
                    else -> {}
                }
            }
        }
       // Stored so that onDismissed removes the same instance it registered.
       this.listener = listener
       SeldezoBaseApplication.addEventListener(listener)
    }
}
