/*
 * Single-method interface returning a count for one Message2 item.
 */
package app.history2

import app.history3.Message2

fun interface ItemCounter {
    fun countItems(item: Message2): Int
}
