/*
 * Holds an icon id with an optional label, tint, hint and a visibility callback.
 */
package app.dialogs

import app.icons.IconTint

class IconState(
    val icon: Int,
    val label: String? = null,
    val color: IconTint? = null,
    val hint: String? = null,
    val visibleFlow: () -> Boolean
)
