/*
 * Shows one dispatch call of a channel: the caller's name and tile icon, a status line, an action
 * button, and the channel history fetched for that call id. onCreate resolves client, channel,
 * contact and call id from the intent extras, closing the screen when any is missing. It then
 * builds a CallHistoryPresenter over a ChannelResultsFetcher and subscribes to two streams:
 * fetched history pages and dispatch state changes. Both streams, contact updates and onUpdate
 * redraw through the same steps: updateActionButton, then showCallStatus, falling back to
 * showHistoryStatus when the call itself yields no line. Both subscriptions live in one
 * CompositeDisposable that onDestroy releases.
 */
package com.seldezo.ui.dispatch

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import app.avatar.ContactUpdateListener
import app.calls.Call
import app.calls.CallContext
import app.calls.DispatchResultHandler
import platform.Services
import app.channel.ChatEntry
import app.channel.Channel2
import app.chat.SessionManager
import app.contacts.model.ChannelUser
import app.contacts.model.Contact
import app.core2.AppState
import app.history2.MediaPage
import app.history4.HistoryListBuilder
import app.icons.FileNode
import app.icons.Icons
import app.messaging.ScrollTracker
import app.sort.LinkHandler
import app.ui.AppGlobals
import com.ibnux.banten.R
import com.seldezo.ui.TileIcons
import com.seldezo.ui.ContactTileBinder
import com.seldezo.ui.ChatController
import com.seldezo.ui.ProfileImageView
import com.seldezo.ui.UiUtils
import com.seldezo.ui.UpdateListener
import dagger.hilt.android.AndroidEntryPoint
import dispatch.ChannelResultsFetcher
import javax.inject.Inject
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import events.Event
import app.core.ServerClock

/**
 * Acts as its own UpdateListener and ContactUpdateListener, so onUpdate and onContactUpdate both
 * redraw the header, button and status from the current dispatch state.
 */
@AndroidEntryPoint
class DispatchCallHistoryActivity : Hilt_DispatchCallHistoryActivity(), UpdateListener,
    ContactUpdateListener
 {

    // createIntent writes the four extras that onCreate and onUpdate read back under the same
    // keys.
    companion object IntentFactory {
        /** The accept button's action for a call: asks the dispatch service to take it. */
        @JvmStatic
        fun acceptCall(activity: DispatchCallHistoryActivity, dispatchEnvironment: CallContext, call: Call) {
            // Does nothing when the activity has no channel, as when onCreate finished before
            // resolving it.
            val c = activity.channel ?: return
            // Sends the same request as the accept button in updateActionButton, and hands the
            // result to a DispatchResultHandler built from channel and call.
            dispatchEnvironment.callState.onCallStateRequested(c, call) { result ->
                DispatchResultHandler(dispatchEnvironment, c, call).handleResult(result)
            }
        }

        fun createIntent(context: Context, channelName: String?, callUserName: String?, callerDisplayName: String?, callId: Long): Intent {
            return Intent(context, DispatchCallHistoryActivity::class.java).apply {
                putExtra("com.seldezo.ui.dispatch.CHANNEL_NAME", channelName)
                putExtra("com.seldezo.ui.dispatch.CALL_USER_NAME", callUserName)
                putExtra("com.seldezo.ui.dispatch.CALLER_DISPLAY_NAME", callerDisplayName)
                // A callId of -1, or a missing extra, makes onCreate finish the screen.
                putExtra("com.seldezo.ui.dispatch.call_id", callId)
            }
        }
    }

    // Set once in onCreate. onUpdate only falls back to an empty page while it is present.
    private var historyLoader: ChannelResultsFetcher? = null
    private var channel: Channel2? = null
    // Built from the call user name extra, or an empty name when absent. It supplies the fallback
    // caller name, and onContactUpdate compares incoming contacts against it.
    private var contact: ChatEntry? = null

    // Looked up once in onCreate and never refreshed. getElapsedMillis measures from it, while the
    // other methods look the call up again each time.
    private var matchingCall: Call? = null
    private var callId: Long = -1L
    private var disposables: CompositeDisposable? = null
    // Latest page from the results stream, kept so onUpdate can redraw the history status without
    // waiting for another page.
    private var lastPage: MediaPage? = null

    // Maps a call status ordinal to the branch used for it (1: active call, 2: incoming call)
    private object ActionStateMap {
        /**
         * Indexed by status - 1. Status 1 maps to 2 and status 2 maps to 1. Statuses 3 to 5 map to
         * 0, which updateActionButton treats as no button.
         */
        val actionStates: IntArray = IntArray(5).apply {
            this[1] = 1
            this[0] = 2
        }
    }

    // Rendered in onCreate and replaced by onContactUpdate. onUpdate puts it on the profile view.
    private var profileImage: FileNode? = null

    @Inject
    lateinit var dynamicLinkHandler: LinkHandler

    // Stays null when onCreate finishes before building it, so every use goes through a safe call.
    private var presenter: CallHistoryPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dispatch_call_history)

        // Without a session client no channel can be resolved, so the screen closes at once.
        val client = AppState.getClient()
        if (client == null) {
            finish()
            return
        }

        val channelName = intent?.getStringExtra("com.seldezo.ui.dispatch.CHANNEL_NAME")
        // Like a missing client, a channel that is not in the list closes the screen.
        val c = client.conversation.findChannel(channelName) ?: run { finish(); return }
        channel = c

        val callUserName = intent?.getStringExtra("com.seldezo.ui.dispatch.CALL_USER_NAME") ?: ""
        contact = client.conversation.createContact(callUserName, 0)

        callId = intent?.getLongExtra("com.seldezo.ui.dispatch.call_id", -1L) ?: -1L

        val state = c.dispatchState
        matchingCall = state?.findFirst { it.id == callId }

        // Checked only after the lookup above. With -1, no fetcher or presenter is created, so
        // onDestroy finds them null.
        if (callId == -1L) {
            finish()
            return
        }

        val resultsFetcher = ChannelResultsFetcher(callId)
        this.historyLoader = resultsFetcher

        presenter = CallHistoryPresenter(
            c,
            this,
            client,
            resultsFetcher,
            HistoryListBuilder(),
            ScrollTracker(client),
            dynamicLinkHandler
        )
        presenter?.onCreateView(findViewById(R.id.details_history))

        // Playback starts paused when this call is the channel's active one. onCallChanged
        // unpauses it on most later state changes.
        presenter?.setPlaybackPaused(c.dispatchState?.activeId == callId)
        presenter?.reset()
        presenter?.setHistoryEnabled(true)
        presenter?.onResume()
        presenter?.onConnectionChanged(true)

        // Each page is stored, then the button and status are redrawn from the current dispatch
        // state. The call's own status line wins over the page's history line.
        val disposable = resultsFetcher.resultsStream.observeOn(AndroidSchedulers.mainThread()).subscribe { page ->
            lastPage = page
            val callFromState = c.dispatchState?.findFirst { it.id == callId }
            updateActionButton(callFromState, c.dispatchState?.findActive())
            if (!showCallStatus(callFromState)) {
                showHistoryStatus(page)
            }
        }

        val list = CompositeDisposable(disposable)
        // Dispatch state changes reach onCallChanged on the main thread. This subscription is only
        // added when the channel has a dispatch state.
        c.dispatchState?.observable?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe { onCallChanged(it) }
            ?.let { list.add(it) }

        disposables = list

        findViewById<ImageButton>(R.id.dispatch_history_close_button).apply {
            Icons.setDrawable(this, "ic_cancel")
        }.setOnClickListener { finish() }

        // Renders the caller tile at the medium profile icon size, following night mode.
        TileIcons().apply {
            register(this@DispatchCallHistoryActivity, UiUtils.getDimensionPixelSize(R.dimen.contact_profile_icon_size_medium))
            profileImage = render(contact, this@DispatchCallHistoryActivity.isNightMode, true, 0f, 0f)
        }

        // Draws the header, button and status once, before any stream emits.
        onUpdate()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops both subscriptions first, so no page or call change reaches the views or presenter
        // during teardown.
        disposables?.dispose()
        presenter?.onDestroyView()
        presenter?.onHidden()
    }

    override fun onUpdate() {
        val nameDisplay = findViewById<TextView>(R.id.dispatch_history_call_name)
        val user = intent?.getStringExtra("com.seldezo.ui.dispatch.CALLER_DISPLAY_NAME")
        // Names are chosen in this order: the display name extra, then the contact's formatted
        // name, then the contact key. The key is only reached when contact is null; a contact with
        // a null name is formatted from an empty string.
        val callerName = if (user.isNullOrEmpty()) {
            contact?.let {
                AppGlobals.displayNames.formatName(it.name ?: "", null, false)
            } ?: contact?.key
        } else {
            user
        }
        nameDisplay.text = callerName

        findViewById<ProfileImageView>(R.id.dispatch_call_history_profile).apply {
            setOnlyTileIcon(profileImage, null)
        }

        // Looked up fresh rather than read from matchingCall, so state changes since onCreate show
        // here.
        val matchingCall = channel?.dispatchState?.findFirst { it.id == callId }
        updateActionButton(matchingCall, channel?.dispatchState?.findActive())

        // A status line from the call takes precedence. The history status is only drawn when
        // showCallStatus declines.
        if (showCallStatus(matchingCall)) {
            return
        }

        var page: MediaPage? = null
        val stream = historyLoader?.resultsStream
        if (stream != null) {
            // Takes the latest page, or an empty one when none has come yet. An empty page ends
            // with the status text cleared and hidden.
            page = lastPage ?: MediaPage(emptyList(), -1, false)
        }
        // With no loader the page stays null, which clears and hides the status too.
        showHistoryStatus(page)
    }

    override fun onLoaded() {
        presenter?.refreshContentDescriptions()
    }

    override fun onContactUpdate(image: FileNode, contact: Contact) {
        // Updates for any other contact are ignored.
        if (!contact.sameAs(this.contact)) {
            return
        }
        profileImage = image
        onUpdate()
    }

    // Returns false, leaving the status view untouched, whenever the call gives no line to show,
    // so callers can fall back to history.
    private fun showCallStatus(call: Call?): Boolean {
        if (call == null) return false
        val status = call.status
        // Example: status 1 reads actionStates[0] = 2, giving the received text. Status 2 reads
        // actionStates[1] = 1 and shows the started text only if the call is the active one.
        if (status != 1 && status != 2) return false

        val isActiveCall = channel?.dispatchState?.findActive() == call
        val langKey = when (ActionStateMap.actionStates[(status - 1)]) {
            2 -> "history_call_received_long"
            else -> {
                if (!isActiveCall) return false
                "history_call_started_long"
            }
        }

        val text = AppState.getLanguageManager().lookupString(langKey)
        val spannable = SpannableStringBuilder()
        val clockTime = ServerClock.toServerTime(call.firstTimestamp)
        // %time% becomes the call's first timestamp, converted to server time and formatted.
        spannable.append(text.replace("%time%", ServerClock.formatTime(clockTime)))

        if (isActiveCall) {
            spannable.setSpan(ContactTileBinder.getGreenTextSpan(), 0, spannable.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }

        findViewById<TextView>(R.id.dispatch_history_call_status)?.apply {
            this.text = spannable
            val shouldShow = spannable.isNotEmpty()
            // Visibility is only written when it actually changes.
            if (visibility != View.VISIBLE && shouldShow) {
                visibility = View.VISIBLE
            } else if (visibility != View.GONE && !shouldShow) {
                visibility = View.GONE
            }
        }
        return true
    }

    override fun showItem(event: Event) {
        super.showItem(event)
        presenter?.onEvent(event)
    }

    private fun onCallChanged(call: Call) {
        // A change to this same call while its status is 2 is skipped, leaving playback and the
        // views as they are. Every other change unpauses playback.
        if (callId == call.id && call.status == 2) return
        presenter?.setPlaybackPaused(false)
        // The call is looked up again in the current dispatch state. When none is found, the whole
        // screen is rebuilt instead.
        val matched = channel?.dispatchState?.findFirst { it.id == callId }
        if (matched != null) {
            updateActionButton(matched, channel?.dispatchState?.findActive())
            showCallStatus(matched)
        } else {
            onUpdate()
        }
    }

    private fun updateActionButton(currentCall: Call?, activeCall: Call?) {
        val btn = findViewById<Button>(R.id.dispatch_action_button)
        // A status of 0 stands for no call
        val activeStatus = activeCall?.status ?: 0

        // While a different call is active with status 2, this call gets no button.
        if (activeStatus == 2 && currentCall != activeCall) {
            btn.visibility = View.GONE
            return
        }

        val dispatchEnvironment = Services.getDispatchService()
        val callStatus = currentCall?.status ?: 0
        // Example: status 2 reads actionStates[1] = 1 for the end button, and status 1 reads
        // actionStates[0] = 2 for accept. Status 0 gives -1, so no button is shown.
        val action = if (callStatus == 0) -1 else ActionStateMap.actionStates[(callStatus - 1)]

        when (action) {
            1 -> {
                // The end button is only offered while some call is active.
                if (activeCall == null) {
                    btn.visibility = View.GONE
                } else {
                    btn.visibility = View.VISIBLE
                    btn.text = dispatchEnvironment.eventBus.lookupString("dispatch_end_call")
                    btn.setOnClickListener {
                        val c = channel
                        if (c != null) {
                            // currentCall is non-null here, because action 1 needs a non-zero
                            // status. The end action goes through onCallAdded with a null last
                            // argument.
                            dispatchEnvironment.callState.onCallAdded(c, currentCall!!, null)
                        }
                    }
                }
            }
            2 -> {
                btn.visibility = View.VISIBLE
                btn.text = AppState.getLanguageManager().lookupString("accept")
                btn.setOnClickListener {
                    val c = channel
                    if (c != null) {
                        // currentCall is non-null here, because action 2 needs status 1. This is
                        // the same request as acceptCall.
                        dispatchEnvironment.callState.onCallStateRequested(c, currentCall!!) { result ->
                            DispatchResultHandler(dispatchEnvironment, c, currentCall).handleResult(result)
                        }
                    }
                }
            }
            else -> {
                btn.visibility = View.GONE
            }
        }
    }

    /** How long the call has run, from its first timestamp (device clock) to now; 0 without the call. */
    private fun getElapsedMillis(): Long {
        val call = matchingCall ?: return 0L
        return ServerClock.getDeviceTime() - call.firstTimestamp
    }

    // Only the first item of the page decides the text. An empty or null page, or any other flag
    // value, leaves the text empty and hides the view.
    private fun showHistoryStatus(page: MediaPage?) {
        var endItem = false
        val spannable = SpannableStringBuilder()
        val firstItem = page?.items?.firstOrNull()

        if (firstItem != null) {
            // flags is compared as a whole value, so an item with extra bits set besides one of
            // these values falls to else.
            val text = when (firstItem.flags) {
                131072 -> {
                    AppState.getLanguageManager().lookupString("dispatch_call_ended_time")
                }
                1048576 -> {
                    val userName = firstItem.user
                    if (userName != null) {
                        val raw = AppState.getLanguageManager().lookupString("dispatch_call_other_accepted")
                        // The avatar field is preferred over getName. When both are null, %name%
                        // is replaced by an empty string.
                        val replacement = userName.avatar ?: userName.getName() ?: ""
                        raw.replace("%name%", replacement, false)
                    } else {
                        val callFromState = channel?.dispatchState?.findFirst { it.id == callId }
                        // With no user on the item, a call still present in the dispatch state is
                        // shown as started, in green. Otherwise it is shown as ended.
                        if (callFromState != null) {
                            endItem = true
                            AppState.getLanguageManager().lookupString("history_call_started_long")
                        } else {
                            AppState.getLanguageManager().lookupString("dispatch_call_ended")
                        }
                    }
                }
                else -> null
            }

            if (text != null) {
                // Same time substitution as showCallStatus, but taken from the item's timestamp.
                val clockTime = ServerClock.toServerTime(firstItem.timestamp)
                spannable.append(text.replace("%time%", ServerClock.formatTime(clockTime)))
                if (endItem) {
                    spannable.setSpan(ContactTileBinder.getGreenTextSpan(), 0, spannable.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
            }
        }

        findViewById<TextView>(R.id.dispatch_history_call_status)?.apply {
            this.text = spannable
            val shouldShow = spannable.isNotEmpty()
            if (visibility != View.VISIBLE && shouldShow) {
                visibility = View.VISIBLE
            } else if (visibility != View.GONE && !shouldShow) {
                visibility = View.GONE
            }
        }
    }

    // Adapts ChatController to this screen. Duration, channel and visibility come from the host,
    // dialogs are handed to the host, and the contact and navigation hooks do nothing.
    private class CallHistoryPresenter(
        private val channel: Channel2,
        private val host: DispatchCallHistoryActivity,
        client: SessionManager,
        historyLoader: ChannelResultsFetcher,
        builder: HistoryListBuilder,
        scrollTracker: ScrollTracker,
        linkHandler: LinkHandler
    ) : ChatController(host, client, historyLoader, builder, scrollTracker, host, linkHandler) {

        override fun getDuration(): Long {
            return host.getElapsedMillis()
        }

        override fun isActive(): Boolean {
            return true
        }

        override fun getTitle(): String? {
            return null
        }

        override fun getContact(): ChannelUser? {
            return null
        }

        /**
         * The channel is the Contact the controller works with, while getContact stays null.
         */
        override fun getChannel(): Contact {
            return channel
        }

        override fun isVisible(): Boolean {
            // Visible, and below cancelable, only while the host is started.
            return host.isStarted()
        }

        override fun isCancelable(): Boolean {
            return host.isStarted()
        }

        override fun setDialog(dialog: Dialog?) {
            host.clearDialog(dialog)
        }

        override fun onDialogShown(dialog: Dialog) {
            // Dismisses earlier dialogs before recording the new one, so the host tracks one
            // dialog at a time.
            host.dismissDialogs()
            host.setCurrentDialog(dialog)
        }

        override fun clear() {
            host.dismissDialogs()
        }

        /**
         * These overrides are no-ops: this screen offers no contact info, messaging, dismissal,
         * hiding or enabling.
         */
        override fun showContactInfo(contact: Contact?, role: String?) {
        }

        override fun textTo(name: String?, message: String?) {
        }

        override fun dismiss() {
        }

        override fun hide() {
        }

        override fun setEnabled2(value: Boolean) {
        }
    }
}
