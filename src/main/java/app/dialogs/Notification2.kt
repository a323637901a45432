package app.dialogs

import app.icons.FileNode

interface Notification2 {
    /**
     * VIA_SYSTEM comes from the system delete intent; VIA_SELDEZO comes from removal by the app
     * itself.
     */
    enum class Dismissal {
        VIA_SYSTEM,
        VIA_SELDEZO
    }

    var lines: List<CharSequence>
    var iconRes: Int
    var colorRes: Int
    var icon: FileNode?
    var actions: List<NotificationAction>
    var action: NotificationAction?
    val id: String?
    var onDismiss: ((Dismissal) -> Unit)?

    val isDismissable: Boolean
    val isVisible: Boolean

    fun dismiss(dismissal: Dismissal)
    fun setVisible(visible: Boolean)
}
