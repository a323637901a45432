/*
 * Runs one of three deferred UI actions chosen by an integer kind, casting the two untyped
 * arguments to the types that kind expects. Kind 0 builds and shows the change-message dialog,
 * wiring ChangeMessageDialog, ChangeMessageListener, EditorActionListener and CancelEditListener
 * around one ClearButtonEditText; PostDismissListener posts it 50 ms after closing the status
 * menu. Kind 1 forwards a location to a reporter, and every other kind restores a saved scroll
 * position.
 */
package presence

import android.text.InputFilter
import app.chat.SessionManager
import app.core2.AppState
import app.core2.LocationReporter
import app.icons.Icons
import app.location2.Location2
import com.ibnux.banten.R
import com.seldezo.ui.ClearButtonEditText
import com.seldezo.ui.ScrollViewEx
import com.seldezo.ui.UiUtils
import com.seldezo.ui.SeldezoActivity
import com.seldezo.ui.SeldezoBaseApplication

/**
 * Executes an action depending on [kind].
 *
 * @param first Either SessionManager, LocationReporter, or ScrollViewEx,
 *              depending on [kind].
 *
 * @param second Either SeldezoActivity, Location2 or ScrollViewEx.SavedState,
 *               depending on [kind].
 *
 * @param kind Type of the action being executed:
 *             0 - launch a dialog allowing to change message;
 *             1 - pass a location to the reporter;
 *             2 - restore the saved scroll position.
 */
internal class ActionRunnable(
    private val first: Any,
    private val second: Any,
    private val kind: Int
) : Runnable {
    override fun run() {
        // Any kind other than 0 or 1 reaches the scroll branch, and arguments that do not match
        // their kind throw ClassCastException at the cast.
        when (kind) {
            0 -> {
                val client = first as SessionManager
                val activity = second as SeldezoActivity
                val initialized = client.isInitialized
                // The dialog opens only when the session is initialized and no search is active;
                // otherwise the run does nothing.
                if (initialized && !client.isSearchActive) {
                    val canShowDialogs = activity.canShowDialogs()
                    if (!canShowDialogs || activity.isFinishing) {
                        return
                    }
                    val inflater = activity.layoutInflater
                    val view = inflater.inflate(R.layout.dialog_edit_text, null)
                    val editText = view.findViewById<ClearButtonEditText>(R.id.edit)
                    // Any dialog already open on the activity is dismissed before the new one is
                    // registered as current.
                    activity.dismissDialogs()
                    editText.setText(client.displayName)
                    // Caps the message at 64 characters while typing.
                    editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(64))
                    editText.clearButtonDrawable = Icons.cache.getDrawable("ic_clear_text")
                    val lm = AppState.getLanguageManager()
                    val dialog = ChangeMessageDialog(client, editText)
                    activity.setCurrentDialog(
                        dialog.create(
                            activity,
                            lm.lookupString("menu_change_message"),
                            view,
                            false
                        )
                    )
                    // One listener instance serves both the OK button and the keyboard Done
                    // action, so both paths save the message the same way.
                    val changeListener = ChangeMessageListener(client, editText, dialog)
                    editText.setOnEditorActionListener(EditorActionListener(changeListener))
                    dialog.addPositiveButton(lm.lookupString("button_ok"), changeListener)
                    dialog.also {
                        it.addNegativeButton(
                            lm.lookupString("button_cancel"),
                            null,
                            CancelEditListener(editText, it)
                        )
                    }
                    // Selecting the existing text lets the first keystroke replace it.
                    editText.selectAll()
                    dialog.show()
                    SeldezoBaseApplication.getInstance().onDialogShown();
                    UiUtils.markDialogTagged(dialog.dialog);
                    // The keyboard is requested 50 ms later on the UI runner, after the dialog has
                    // been shown.
                    AppState.getUiRunner().postDelayed(
                        DispatchRunnable(
                            editText,
                            DispatchRunnable.KIND_SHOW_KEYBOARD
                        ), 50
                    )
                }
            }
            1 -> (first as LocationReporter).onLocationReceived(second as Location2)
            else -> {
                val scrollView = first as ScrollViewEx
                val state = second as ScrollViewEx.SavedState
                val key = ScrollViewEx.DEFAULT_STYLE
                scrollView.scrollTo(state.scrollX2, state.scrollY2)
            }
        }
    }
    companion object {
        const val KIND_CHANGE_MESSAGE   = 0
    }
}
