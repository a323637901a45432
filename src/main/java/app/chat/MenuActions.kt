/*
 * Four no-argument callbacks for refreshing, showing, hiding and dismissing, inherited by
 * ChatListener.
 */
package app.chat

interface MenuActions {
    fun refresh2()
    fun onShow()
    fun onHide()
    fun dismiss()
}
