/*
 * Single-method callback that receives the CallChannel an update concerns.
 */
package app.calls

interface CallUpdateListener {
    fun onUpdate(channel: CallChannel)
}
