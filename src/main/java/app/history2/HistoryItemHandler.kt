/*
 * A single callback that receives one BaseItem to act on.
 */
package app.history2

interface HistoryItemHandler {
    fun handle(entry: BaseItem)
}
