/*
 * Holds one tappable notification entry: id, text, optional subtext and a callback, plus flags
 * exposed as isSilent, isOngoing and isDismissible.
 */
package app.dialogs

class NotificationAction(
        val id: String,
        val text: String,
        val subtext: String?,
        private val silent: Boolean,
        private val ongoing: Boolean,
        private val dismissible: Boolean,
        val tapAction: () -> Unit
) {
    val isSilent: Boolean
        get() = silent

    val isOngoing: Boolean
        get() = ongoing

    val isDismissible: Boolean
        get() = dismissible
}
