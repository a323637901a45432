/*
 * Turns dispatch listener callbacks into network work. Each handler wraps a channel request in a
 * DispatchRequest bound to the session, logs it and schedules it with a follow-up Runnable. The
 * environment supplies the dispatcher, voice service, runners, call factory and logger for each
 * request. The companion functions are the follow-ups: they push channel updates and call events
 * back through that same environment. The controller keeps no state of its own beyond the session
 * and environment it was built with.
 */
package dispatch

import app.analytics.CallEventLogger
import app.calls.Call
import app.calls.CallChannel
import app.calls.CallContext
import app.calls.CallHandler
import app.calls.ChannelRequest.EndCallRequest
import app.calls.ChannelRequest.GetCallsRequest
import app.calls.ChannelRequest.TakeCallByUserRequest
import app.calls.ChannelRequest.TakeCallRequest
import app.calls.DispatchListener
import app.calls.DispatchResult
import app.chat.MultiDispatchRunnable
import app.chat.SessionManager
import app.ui.AppGlobals

class DispatchCallController(
    private val client: SessionManager,
    private val environment: CallContext
) : DispatchListener {
    /**
     * Loads the channel's calls; the follow-up only re-notifies the environment through
     * releaseChannel.
     */
    override fun onChannelOpened(channel: CallChannel) {
        val request = DispatchRequest(
                GetCallsRequest(channel, environment.dispatcher),
                this.client
            )
        AppGlobals.logSink.info("(DISPATCH) Performing network call to load dispatch calls for $channel")
        // Once the reply is handled, the channel is refreshed.
        request
            .schedule(
                null,
                Runnable { releaseChannel(this, channel) }
            )
    }

    override fun onCallAdded(
        channel: CallChannel,
        call: Call,
        channelName: String?
    ) {
        // Builds an EndCallRequest for call.id; channelName is passed through unchanged and may be
        // null.
        val request = DispatchRequest(
                EndCallRequest(
                    channel,
                    call.id,
                    environment.voiceService,
                    environment.mainRunner,
                    channelName
                ),
                this.client
            )
        AppGlobals.logSink.info("(DISPATCH) Performing network call to end dispatch call ${call.id} for $channel")
        request
            .schedule(
                null,
                MultiDispatchRunnable(
                    this,
                    channel,
                    call,
                    1
                )
            )
    }

    override fun requestCallAction(
        channel: CallChannel,
        username: String?,
        message: String?,
        callback: Function1<DispatchResult?, Unit>
    ) {
        // A null username makes this a silent no-op: no request is sent and callback is never
        // invoked.
        if (username == null) {
            return
        }
        // A new CallHandler is built from the environment's call factory and logger for every
        // request, and callback is handed to the request itself.
        val request = DispatchRequest(
                TakeCallByUserRequest(
                    channel,
                    CallHandler(environment.callFactory, environment.logger),
                    username,
                    callback
                ),
                this.client
            )
        AppGlobals.logSink.info("(DISPATCH) Performing network call to initiate dispatch call to $username in $channel")
        request
            .schedule(null, DispatchRunnable2(channel, this, 0))
    }

    override fun onCallStateRequested(
        channel: CallChannel,
        call: Call,
        callback: Function1<DispatchResult?, Unit>
    ) {
        // Same shape as requestCallAction but targets an existing call by id; the follow-up
        // DispatchRunnable with kind 0 runs releaseChannelOnEnd for this channel.
        val request = DispatchRequest(
                TakeCallRequest(
                    channel,
                    CallHandler(environment.callFactory, environment.logger),
                    call.id,
                    callback
                ),
                this.client
            )
        AppGlobals.logSink.info("(DISPATCH) Performing network call to accept dispatch call ${call.id} for $channel")
        request
            .schedule(
                null,
                DispatchRunnable(
                    this,
                    channel,
                    0
                )
            )
    }

    companion object {
        /**
         * Pushes a channel update, then reports the call as removed to the environment's call
         * listener, then logs the end with method TALK_SCREEN; the logging step is skipped when
         * findChannel returns null, which the environment does for a channel with a null name.
         */
        @JvmStatic
        fun acceptCall(
            controller: DispatchCallController,
            channel: CallChannel,
            call: Call
        ) {
            controller.environment.notifyChannelUpdated(channel)
            controller.environment.callEventListener.onCallRemoved(channel, call)
            val eventLogger: CallEventLogger? = controller.environment.findChannel(channel.getName())
            eventLogger?.logCallEnded(call, CallEventLogger.CallMethod.TALK_SCREEN)
        }

        /**
         * If the channel's call store holds an active call, that call is reported as taken before
         * the channel update; a missing store or no active call only sends the update.
         */
        @JvmStatic
        fun cleanUpChannelCalls(
            channel: CallChannel,
            controller: DispatchCallController
        ) {
            val activeCall: Call? = channel.callStore?.findActive()
            if (activeCall != null) {
                controller.environment.callEventListener.onCallTaken(channel, activeCall)
            }
            controller.environment.notifyChannelUpdated(channel)
        }

        @JvmStatic
        fun releaseChannel(
            controller: DispatchCallController,
            channel: CallChannel
        ) {
            controller.environment.notifyChannelUpdated(channel)
        }

        /**
         * Like releaseChannel, this only calls notifyChannelUpdated; the two differ only in name.
         */
        @JvmStatic
        fun releaseChannelOnEnd(
            controller: DispatchCallController,
            channel: CallChannel
        ) {
            controller.environment.notifyChannelUpdated(channel)
        }
    }
}
