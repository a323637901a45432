/*
 * Runnable whose run passes the item last given to setItem, possibly null, to handle.
 */
package app.history2

abstract class ItemRunnable() : Runnable {
    private var item: BaseItem? = null

    abstract fun handle(baseItem: BaseItem?)

    fun setItem(value: BaseItem?) {
        this.item = value
    }

    override fun run() {
        this.handle(this.item)
    }
}
