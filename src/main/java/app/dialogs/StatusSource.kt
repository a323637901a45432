package app.dialogs

import l9.y_2

/**
 * Enabled flag plus title, text and visibility sources for one status entry.
 */
interface StatusSource {
    val isEnabled: Boolean
    val titleFlow: y_2<out Any>
    val textFlow: y_2<out Any>
    val visibleFlow: y_2<out Any>
}
