/*
 * Callbacks for each stage of a call, from creation through answer and end to removal, each given
 * its channel.
 */
package app.calls

interface CallListener {
    fun onCallCreated(channel: CallChannel, call: Call)
    fun onCallTaken(channel: CallChannel, call: Call)
    fun onCallUpdated(channel: CallChannel, call: Call)
    fun onCallEnded(channel: CallChannel, call: Call)
    fun onCallAnswered(channel: CallChannel, call: Call)
    fun onCallRemoved(channel: CallChannel, call: Call)
}
