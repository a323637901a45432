/*
 * Callbacks for channel and call events; the two request methods answer later through a callback
 * that can receive null.
 */
package app.calls

interface DispatchListener {
  fun onChannelOpened(channel: CallChannel)

  fun onCallAdded(channel: CallChannel, call: Call, note: String?)

  fun requestCallAction(channel: CallChannel, username: String?, args: String?, callback: (DispatchResult?) -> Unit)

  fun onCallStateRequested(channel: CallChannel, call: Call, callback: (DispatchResult?) -> Unit)
}
