package app.dialogs

import l9.y_2

/**
 * Publishes a stream of integer counts to observers.
 */
interface CountFlowSource {
    val countFlow: y_2<Int>
}
