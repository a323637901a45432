package app.dialogs

import l9.y_2

/**
 * Anything that publishes a status stream for observers.
 */
interface StatusFlowSource {
    val statusFlow: y_2<out Any>
}
