/*
 * Runs one of two deferred actions chosen by kind: logging a failed invitation removal through
 * SessionManager, or publishing an address book import result. The import path holds the
 * controller's lock so the task check, the result update, the listener calls and the timeout
 * removal happen as one step.
 */
package app.chat

import app.core2.AppState
import app.util2.SortedObjectList
import com.seldezo.ui.AddressBookSearchController
import app.core.BaseTask

/**
 * Kind 0 needs SessionManager, InviteListCommand and String; any other kind needs
 * AddressBookSearchController, BaseTask and SortedObjectList, in that order.
 */
class DualDispatchRunnable(
    val target: Any,
    val first: Any,
    val second: Any,
    val kind: Int,
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> SessionManager.logInvitationRemoveFailure(
                target as SessionManager,
                first as InviteListCommand,
                second as String)
            else -> {
                val addressBookSearchController = target as AddressBookSearchController
                val parameter = first as BaseTask
                val list = second as SortedObjectList
                // Holding the lock keeps importTask from changing between the check below and
                // publishing the results.
                synchronized(addressBookSearchController.lock) {
                    // Only the latest import task may publish its results
                    if (parameter === addressBookSearchController.importTask) {
                        addressBookSearchController.matchedContacts = list
                        // The listener is read again before each call, and each call is skipped
                        // when that read gives null.
                        val listener = addressBookSearchController.listener.get()
                        listener?.onContactsChanged(addressBookSearchController.matchedContacts, addressBookSearchController.importedContacts)
                        val listener2 = addressBookSearchController.listener.get()
                        listener2?.onImportFinished()
                        val sessionManager = AppState.getClient()
                        // Nothing is posted when there is no client.
                        sessionManager?.post(DispatchRunnable(sessionManager, 2))
                        // Removing the pending timeout stops it from running after the results
                        // have already been published.
                        val timeoutRunnable = addressBookSearchController.importTimeout
                        if (timeoutRunnable != null) {
                            addressBookSearchController.handler.removeCallbacks(timeoutRunnable)
                        }
                    }
                }
            }
        }
    }
}
