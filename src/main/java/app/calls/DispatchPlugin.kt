/*
 * Keeps the call queues of call channels in step with server call events and status payloads, and
 * turns queue changes into listener, logging and player actions. Events and call lists are parsed
 * by CallHandler and submitted to the channel's queue. The action code the queue returns is then
 * handled on the main runner by processCallEvent. refreshDispatchChannels must run to fill the
 * tracked channel list and subscribe to each queue; releaseAllCalls and refreshAllCalls work on
 * that list under its lock.
 */
package app.calls

import android.content.Intent
import app.analytics.CallEventLogger
import app.contacts.model.Contact
import app.di.PluginComponent
import app.dialogs.EventSink
import app.dialogs.Plugin
import app.history2.BaseItem
import app.history3.Message2
import app.message.BaseMessage
import app.message.ChatMessage
import app.message.OutgoingMessage
import app.message.VoiceInEnd
import app.message.VoiceOutEnd
import app.message.VoiceOutStart
import app.plugins.RegisteredPlugin
import app.ui.Player
import app.ui.RuleChain
import com.seldezo.plugins.PlugInEnvironment
import dagger.hilt.InstallIn
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import org.json.JSONArray
import org.json.JSONObject

/** Dispatch plugin. */
@RegisteredPlugin
@InstallIn(PluginComponent::class)
class DispatchPlugin(
  private val environment: CallContext) : Plugin, EventSink {
  /**
   * Channels that have a call queue, as found by refreshDispatchChannels; every read and write of
   * this list holds its monitor.
   */
  private val channels = mutableListOf<CallChannel>()
  /**
   * Subscriptions to the queues of the current channel list; they are disposed and replaced on
   * each refresh and nulled on release.
   */
  private var subscriptions: CompositeDisposable? = null
  /**
   * Set when a taken or updated call reaches a non-sequential queue while the call manager is
   * connecting; onRecentChanged clears it and runs the player step at that point.
   */
  private var pendingDispatch = false

  /**
   * Runs for every call a tracked queue emits. An ended or destroyed call removes the channel from
   * the call manager, and an answered call in a sequential queue refreshes it.
   */
  private fun onCallStateChanged(plugin: DispatchPlugin, channel: CallChannel, queue: CallQueue, call: Call) {
    if (call.status == CallStatus.ENDED || call.status == CallStatus.DESTROYED) {
      plugin.environment.callManager.remove(channel)
    }
    if (queue.sequential && call.status == CallStatus.ANSWERED) {
      plugin.environment.callManager.refresh()
    }
  }

  private fun processCallEvent(
    channel: CallChannel,
    action: Int,
    plugin: DispatchPlugin,
    call: Call,
    fromEvent: Boolean,
    player: Player?) {
    val queue = channel.callStore
    var connecting = false
    val sequential = queue != null && queue.sequential
    // The action code from submit is shifted down by one. Codes 1 and 2 share a branch, 3 is an
    // ending, 4 is an answer, and 5 only touches the player. For example, code 2 gives index 1 and
    // reaches onCallTaken; any other code does nothing.
    val actionIndex = action - 1
    when (actionIndex) {
      0, 1 -> {
        if (action == 2) {
          plugin.environment.callEventListener.onCallTaken(channel, call)
          // Only event-driven dispatches refresh callEvents here, because list replays call it
          // once themselves in updateCallsFromJson.
          if (fromEvent) plugin.environment.callEvents.onUpdate(channel)
        } else {
          plugin.environment.callEventListener.onCallUpdated(channel, call)
        }
        plugin.environment.notifyChannelUpdated(channel)
        if (plugin.environment.callManager.isConnecting() || plugin.environment.callManager.isReconnecting) {
          connecting = true
        }
        // On a non-sequential queue during connecting or reconnecting, the player step is deferred
        // through pendingDispatch instead of running now.
        if (!sequential && connecting) {
          plugin.pendingDispatch = true
        } else if (sequential) {
          player?.isRepeating
        } else {
          player?.isPlaying
        }
      }
      2 -> {
        if (sequential) {
          val logger = plugin.environment.findChannel(channel.getName())
          val reason = call.reason
          // A blank reason is logged as a driver-ended call, and any given reason is logged with
          // no method.
          if (reason.isNullOrEmpty()) {
            logger?.logCallEnded(call, CallEventLogger.CallMethod.DRIVER_ENDED)
          } else {
            logger?.logCallEnded(call, null)
          }
          plugin.environment.callEventListener.onCallEnded(channel, call)
          plugin.environment.notifyChannelUpdated(channel)
        }
        val active = channel.callStore
        // The player is advanced only when the ended call is the queue's active one.
        if (active != null && call.id == active.activeId) {
          player?.hasNext()
        }
      }
      3 -> {
        if (sequential) {
          plugin.environment.callEventListener.onCallAnswered(channel, call)
          plugin.environment.notifyChannelUpdated(channel)
        }
        player?.isBuffering
      }
      4 -> {
        player?.isEnabled
      }
    }
  }

  /**
   * Runs two seconds after a call_ended event, and notifies the channel only if the queue held the
   * call and removed it.
   */
  private fun refreshChannelForCall(channel: CallChannel, call: Call?, plugin: DispatchPlugin) {
    val queue = channel.callStore
    if (queue != null && queue.removeById(call!!.id)) {
      plugin.environment.notifyChannelUpdated(channel)
    }
  }

  /**
   * For a sequential queue with an active call, counts one more message on that call and stamps
   * the history item with the call id. The message must be a BaseItem for the cast to succeed. A
   * missing contact, message, queue or active call changes nothing.
   */
  private fun clearCallAndNotify(contact: Contact?, message: Message2?) {
    if (message != null && contact != null) {
      val channel = contact as? CallChannel
      if (channel != null) {
        val queue = channel.callStore
        if (queue != null) {
          if (!queue.sequential) return
          val call = queue.findActive() ?: return
          call.bumpMessageCount(null)
          (message as BaseItem).setRecordingId(call.id)
        }
      }
    }
  }

  /**
   * Logs the end of each sequential channel's active call as EXIT or SIGN_OUT, then drops all
   * subscriptions and channels. After this, refreshDispatchChannels must run again before queue
   * changes are observed.
   */
  internal fun releaseAllCalls(isExit: Boolean) {
    synchronized(channels) {
      for (channel in channels) {
        val queue = channel.callStore
        val call = queue?.findActive()
        val active = queue != null && queue.sequential
        if (active && call != null) {
          environment.findChannel(channel.getName())?.logCallEnded(
            call,
            if (isExit) CallEventLogger.CallMethod.EXIT else CallEventLogger.CallMethod.SIGN_OUT)
        }
      }
      subscriptions?.dispose()
      subscriptions = null
      channels.clear()
    }
  }

  private fun scheduleCallDispatch(channel: CallChannel, call: Call, fromEvent: Boolean) {
    val queue = channel.callStore
    // A channel without a queue yields action 0, which still notifies the channel but dispatches
    // nothing.
    val action = queue?.submit(call) ?: 0
    environment.notifyChannelUpdated(channel)
    if (action == 0) return

    // Only event-driven calls get the voice service as player; list replays pass null, so their
    // player steps are skipped.
    var player: Player? = if (fromEvent) environment.voiceService else null
    val postedAction = action
    // The queue is updated right away, while the listener and player work runs later on the main
    // runner, using the action captured here.
    environment.mainRunner.post({
      this.processCallEvent(
        channel,
        postedAction,
        this,
        call,
        fromEvent,
        player)
    })
  }

  /** The calls a channel's status payload lists (StatusTask), handled as a get_calls reply. */
  fun updateCalls(channel: CallChannel, array: JSONArray?) = updateCallsFromJson(channel, array)

  internal fun updateCallsFromJson(channel: CallChannel, array: JSONArray?) {
    val list = CallHandler(
      this.environment.callFactory,
      this.environment.logger).parseCallList(channel, array)
    val queue = channel.callStore
    // Each parsed call is submitted first so that its action fires, and then the whole list
    // replaces the queue's contents. callEvents is updated even when the channel has no queue.
    if (queue != null) {
      for (call in list) {
        this.scheduleCallDispatch(channel, call, false)
      }
      queue.replaceCalls(list)
    }
    this.environment.callEvents.onUpdate(channel)
  }

  /**
   * Ignores messages that have no call id or are not in a sequential queue. For an unknown call
   * the id is kept as pending; for a known call, the message count grows by this message's id.
   */
  override fun onListUpdated(message: BaseMessage) {
    if (message.callId == -1L) {
      return
    }
    val channel = message.contact as? CallChannel
    if (channel != null) {
      val queue = channel.callStore
      if (queue != null) {
        if (!queue.sequential) return
        val call = queue.findFirst { it.id == message.callId }
        if (call == null) {
          queue.addPending(message.callId)
        } else {
          call.bumpMessageCount(message.id)
        }
      }
    }
  }

  fun handleCallEvent(name: String, json: JSONObject, contact: Contact?) {
    val channel = contact as? CallChannel ?: return

    val callHandler = CallHandler(this.environment.callFactory, this.environment.logger)
    var call: Call? = null
    // call_transferred and call_update are handled the same way. Names outside the four known ones
    // leave call null, so nothing is dispatched.
    when (name) {
      "call_transferred" -> {
        call = callHandler.onCallUpdated(json, channel)
      }
      "call_update" -> {
        call = callHandler.onCallUpdated(json, channel)
      }
      "call_ended" -> {
        call = callHandler.onCallEnded(json, channel)
        val endedChannel = channel
        val endedCall = call
        // The removal runs on the same runner two seconds later, so the ended call stays in the
        // queue while its end is dispatched below.
        this.environment.mainRunner.postDelayed({
          this.refreshChannelForCall(endedChannel, endedCall, this)
        }, 2000)
      }
      "call_taken" -> {
        call = callHandler.onCallTaken(json, channel)
      }
    }

    call?.let { this.scheduleCallDispatch(channel, it, true) }
  }

  override fun show() {}

  override fun hide() {}

  override fun stop() {}

  override val launchIntent: Intent?
    get() = null

  /**
   * Contacts are gathered from the socket before taking the lock; only call channels with a queue
   * qualify.
   */
  internal fun refreshDispatchChannels() {
    val listToAdd = mutableListOf<CallChannel>()

    val socket = environment.socket
    socket.forEachContact { c ->
      if (c is CallChannel && c.callStore != null) {
        listToAdd.add(c)
      }
    }

    synchronized(channels) {
      environment.logger.info("(DISPATCH) Updated dispatch channels, there are " + listToAdd.size + " dispatch channels")

      subscriptions?.dispose()

      // A dropped channel whose sequential queue still has an active call gets that call logged as
      // ended with UNSUBSCRIBE. Channels that stay in the new list are not logged.
      for (channel in channels) {
        val queue = channel.callStore
        val call = queue?.findActive()
        val active = queue != null && queue.sequential

        if (active && call != null && !listToAdd.contains(channel)) {
          environment.findChannel(channel.getName())?.logCallEnded(call, CallEventLogger.CallMethod.UNSUBSCRIBE)
        }
      }

      channels.clear()
      channels.addAll(listToAdd)

      val subscriptions = mutableListOf<Disposable>()

      // Queues without an observable get no subscription; the others route every emitted call to
      // onCallStateChanged. This local list shadows the field until it is assigned below.
      for (channel in channels) {
        val queue = channel.callStore
        val observable = queue?.observable
        val subscription = if (queue == null || observable == null) {
          null
        } else {
          observable.subscribe { call -> onCallStateChanged(this, channel, queue, call) }
        }
        if (subscription != null) {
          subscriptions.add(subscription)
        }
      }

      this.subscriptions = CompositeDisposable(subscriptions)
    }
  }

  override fun onMessageReceived(message: ChatMessage) {}

  override fun onPresenceChanged(message: OutgoingMessage) {
    clearCallAndNotify(message.contact, message.historyItem)
  }

  override fun onAccountChanged(start: VoiceOutStart) {
    clearCallAndNotify(start.contact, start.historyItem)
  }

  /**
   * Consumes the deferral set in processCallEvent and posts the player step once; the flag is
   * cleared even when there is no voice service.
   */
  override fun onRecentChanged(end: VoiceOutEnd) {
    if (pendingDispatch) {
      pendingDispatch = false
      val player = environment.voiceService
      if (player != null) {
        environment.mainRunner.post(player::isEnabled)
      }
    }
  }

  override fun onWarningShown(end: VoiceInEnd) {
  }

  internal fun refreshAllCalls() {
    environment.logger.info("(DISPATCH) Updating dispatch calls for all channels")
    // Replays onChannelOpened for every tracked channel while holding the list's lock.
    synchronized(channels) { channels.forEach { environment.callState.onChannelOpened(it) } }
  }

  override fun initialize(environment: PlugInEnvironment, onComplete: () -> Unit) {
    // Uses the PlugInEnvironment argument, not the CallContext field. A CallItemProcessor rule
    // chain is merged with the current alert rules, and the result is installed before onComplete
    // is signalled.
    environment.alertRules().update(RuleChain<ChatMessage>(CallItemProcessor()).merge(environment.alertRules().current()))
    onComplete()
  }

  companion object {
    /**
     * The same four event names that handleCallEvent handles; isCallEventName returns false for
     * null or any other name.
     */
    private val CALL_EVENTS = arrayOf("call_update", "call_taken", "call_ended", "call_transferred")

    @JvmStatic
    fun isCallEventName(s: String?): Boolean {
      return CALL_EVENTS.contains(s)
    }
  }
}
