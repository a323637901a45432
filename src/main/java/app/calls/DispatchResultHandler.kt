/*
 * Applies the result of a dispatch request for one call on one channel: null means success, while
 * OTHER and TAKEN show an error string.
 */
package app.calls

class DispatchResultHandler
internal constructor(
  private val environment: CallContext,
  private val channel: CallChannel,
  private val call: Call) {

  fun handleResult(result: DispatchResult?) {
    when(result) {
      null -> {
        environment.voiceService?.isBuffering
        environment.findChannel(channel.getName())?.logCallTaken(call)
        // On success, the current account's display name becomes the call's dispatcher; the
        // existing dispatcher is kept when no account is set.
        val dispatcherName = environment.accountStore.getCurrentAccount()?.getDisplayName() ?: call.dispatcher
        call.dispatcher = dispatcherName
        environment.callEventListener.onCallAnswered(channel, call)
      }

      DispatchResult.OTHER -> environment.setEndpoint(environment.eventBus.getString("dispatch_error_unknown"))

      DispatchResult.TAKEN -> {
        val message = environment.eventBus.getString("dispatch_error_driver_in_call")
        // %name% is filled with the author name, falling back to the call's user.
        val calledName = call.authorName ?: call.user
        environment.setEndpoint(message.replace("%name%", calledName))
      }
    }
  }
}
