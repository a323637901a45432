/*
 * Immutable pairing of a sound file path with the localization key that names it.
 */
package app.caldalor

data class NotificationSound(val fileName: String, val localizationKey: String) {
    override fun toString(): String =
        "SeldezoNotificationSound(fileName=" + fileName + ", localizationKey=" + localizationKey + ")"
}
