/*
 * Two entry points, clear and onReset, for resetting an implementer.
 */
package app.chat

interface Resettable {
    fun clear()
    fun onReset()
}
