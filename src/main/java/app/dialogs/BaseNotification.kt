/*
 * Supplies shared state for notifications: icon, colour, image, lines and actions. Each setter
 * calls the subclass's update only when the notification is visible, and most also only when the
 * value changed, so a hidden notification just stores values until it is shown. Silent actions
 * carry lookup keys, which the actions getter and the title and subtitle properties pass through
 * the language manager. Subclasses provide visibility, update, dismiss and setVisible.
 */
package app.dialogs

import app.core2.AppState
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import app.icons.FileNode
import com.ibnux.banten.R

abstract class BaseNotification : Notification2 {
    override val isDismissable: Boolean
        get() = true

    @DrawableRes
    final override var iconRes: Int = R.drawable.ic_warning
        set(value) {
            if (field != value) {
                field = value
                if (isVisible) {
                    update()
                }
            }
        }

    @ColorRes
    final override var colorRes: Int = R.color.ic_white
        set(value) {
            if (field != value) {
                field = value
                if (isVisible) {
                    update()
                }
            }
        }

    final override var icon: FileNode? = null
        set(value) {
            if (field != value) {
                field = value
                if (isVisible) {
                    update()
                }
            }
        }

    private var rawActions = emptyList<NotificationAction>()
    /**
     * Returns fresh copies. For silent entries, text and subtext are resolved through
     * lookupString, and every copy has silent set to false, so a consumer never resolves it twice.
     */
    final override var actions: List<NotificationAction>
        get() {
            return rawActions.map { action ->
                NotificationAction(
                        action.id,
                        if (action.isSilent) AppState.getLanguageManager().lookupString(action.text) else action.text,
                        if (action.isSilent) AppState.getLanguageManager().lookupString(action.subtext ?: "") else action.subtext,
                        false,
                        action.isOngoing,
                        action.isDismissible,
                        action.tapAction
                )
            }
        }
        set(value) {
            if (rawActions != value) {
                rawActions = value
                if (isVisible) {
                    update()
                }
            }
        }

    /**
     * Unlike the other setters, this one has no equality check, so assigning the same action while
     * visible still triggers update.
     */
    final override var action: NotificationAction? = null
        set(value) {
            field = value
            if (isVisible) {
                update()
            }
        }

    /**
     * Null by default; NotificationCenter.findNotification compares against a non-null id, so a
     * notification that keeps this value never matches a look-up.
     */
    override val id: String?
        get() = null
    final override var onDismiss: ((Notification2.Dismissal) -> Unit)? = null
    final override var lines = emptyList<CharSequence>()
        set(value) {
            if (field != value) {
                field = value
                if (isVisible) {
                    update()
                }
            }
        }

    /**
     * Taken from action: null when no action is set, otherwise its text, looked up first when the
     * action is silent.
     */
    val title: String?
        get() {
            val action = action ?: return null
            return if (action.isSilent) AppState.getLanguageManager().lookupString(action.text) else action.text
        }

    val subtitle: String?
        get() {
            val action = action ?: return null
            return if (action.isSilent) AppState.getLanguageManager().lookupString(action.subtext ?: "") else action.subtext
        }

    abstract fun update()

    /**
     * The dismissal kinds, under the name the dialog activity gives them.
     */
    object Dismissal {
        val VIA_SYSTEM = Notification2.Dismissal.VIA_SYSTEM
        val VIA_SELDEZO = Notification2.Dismissal.VIA_SELDEZO
    }
}
