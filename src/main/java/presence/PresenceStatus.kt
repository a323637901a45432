package presence

import app.icons.IconTint

/**
 * Describes basic user status.
 *
 * @property iconName  The resource name of the icon that should be used to represent this status.
 *
 * @property color     The tint of the icon.
 *
 * @property labelKey  Locale key of the text that should be used to represent this status.
 *
 * @property order     Numeric status value passed to the client.
 */
internal enum class PresenceStatus(
    val iconName: String,
    val color: IconTint,
    val labelKey: String,
    val order: Int
) {
    /**
     * AVAILABLE and SOLO share order 2, so order alone cannot tell them apart. Callers send a
     * separate solo flag alongside it.
     */
    AVAILABLE("ic_status_user_online", IconTint.GREEN, "status_available", 2),
    SOLO("ic_status_user_solo", IconTint.TEAL, "details_solo", 2),
    BUSY("ic_status_user_busy", IconTint.ORANGE, "status_busy", 3),
    OFFLINE("ic_status_user_offline", IconTint.GREY, "status_offline", 0)
}
