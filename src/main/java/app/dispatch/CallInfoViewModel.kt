/*
 * Holds the display state of one queued call as LiveData: the status text, title, elapsed time,
 * image, enabled flag, sending flag and progress. The constructor fills in the initial text.
 * start() requests the call state. attach() and detach() open and close the subscriptions and the
 * avatar registration. An event with code 110 tracks a status whose message callId matches this
 * call and starts a PollRunnable, which feeds StatusUpdateRunnable. An event with code 111 posts
 * ClearMessageRunnable, which ends polling and then resets the display through
 * TimeRefreshRunnable.
 */
package app.dispatch

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.ibnux.banten.R
import app.avatar.AvatarRenderer
import app.avatar.ContactUpdateListener
import app.calls.Call
import app.calls.CallChannel
import app.calls.CallContext
import app.calls.DispatchResultHandler
import app.contacts.model.Contact
import app.core.ServerClock
import app.icons.FileNode
import app.message.MessageStatus
import com.seldezo.ui.AdapterUtils
import io.reactivex.rxjava3.disposables.CompositeDisposable

class CallInfoViewModel(
    private val callChannel: CallChannel,
    val call: Call,
    internal val environment: CallContext
) : ContactUpdateListener {

    /**
     * Looked up once at construction; image loads and onContactUpdate are checked against this
     * contact.
     */
    private val contact = environment.socket.createContact(call.user, 0)
    private val imageData = MutableLiveData<FileNode?>()
    private val statusData = MutableLiveData<String?>()
    /**
     * Starts true; start() sets it false until the result callback posts EnableAcceptRunnable.
     */
    internal val activeData = MutableLiveData(true)
    private val titleData = MutableLiveData<String?>()
    internal val timeData = MutableLiveData<String?>()
    internal val sendingData = MutableLiveData(false)
    internal val progressData = MutableLiveData(0)

    val progressLiveData: LiveData<Int> = progressData
    val activeLiveData: LiveData<Boolean> = activeData
    val statusLiveData: LiveData<String?> = statusData
    val titleLiveData: LiveData<String?> = titleData
    val imageLiveData: LiveData<FileNode?> = imageData
    val loadingLiveData: LiveData<Boolean> = sendingData
    val timeLiveData: LiveData<String?> = timeData

    private var imageLoader: AvatarRenderer?
    private var disposables: CompositeDisposable?
    private var active: Boolean
    /**
     * Non-null only while a status for this call is tracked; PollRunnable keeps looping as long as
     * this stays non-null.
     */
    internal var currentMessage: MessageStatus?

    init {
        disposables = null
        currentMessage = null
        active = false
        imageLoader = null
        var name: String? = environment.eventBus.lookupString("accept")
        statusData.value = name
        name = call.authorName
        // An author name that is null or empty falls back to the contact name formatted by the
        // user store.
        if (name == null || name.isEmpty()) {
            name = environment.userStore.formatContactName(contact)
        }

        titleData.value = name
        val time = call.firstTimestamp
        // The elapsed time is device time minus the first timestamp; for example, 10000 minus 4000
        // passes 6000 to formatTimestamp.
        timeData.value = environment.eventBus.formatTimestamp(ServerClock.getDeviceTime() - time)
    }

    fun start() {
        activeData.value = false
        // The callback first lets DispatchResultHandler process the result and only then posts
        // EnableAcceptRunnable, so the two steps run in that order.
        environment.callState.onCallStateRequested(
            callChannel,
            call
        ) { h ->
            DispatchResultHandler(
                environment,
                callChannel,
                call
            ).handleResult(h)
            environment.backgroundRunner.post(EnableAcceptRunnable(this))
        }
    }

    fun attach() {
        active = true
        val dis = disposables
        // Disposing the old set first stops a repeated attach() from leaving duplicate
        // subscriptions behind.
        dis?.dispose()

        disposables = CompositeDisposable(
            environment.featureFlags.subscribeCode(110) { e ->
                val h = environment.callManager.getStatus()
                val prev = currentMessage
                currentMessage =
                    if (h != null && (h.getMessage().callId == call.id)) h else null
                // A poll starts only when the tracked status changes to a new non-null one, so
                // repeated events for the same status do not stack further poll loops.
                if (currentMessage != null && currentMessage != prev) {
                    sendingData.value = true
                    environment.mainRunner.post(PollRunnable(this))
                }
            },
            environment.featureFlags.subscribeCode(111) { e ->
                environment.mainRunner.post(ClearMessageRunnable(this))
            }
        )

        // The avatar loader is registered only once per attach/detach cycle; a later attach only
        // renews the subscriptions.
        if (imageLoader != null) {
            return
        }
        imageLoader = environment.authSession
        val loader = imageLoader
        loader?.register(this, AdapterUtils.getResDimension(R.dimen.dispatch_queue_profile_image_size))
        imageData.value = loader?.render(contact, environment.isConnected, true, 0.0f, 0.0f)
    }

    fun detach() {
        active = false
        imageLoader?.release()
        imageLoader = null
        disposables?.dispose()
        // Clearing the tracked status ends any running PollRunnable loop.
        currentMessage = null
    }

    /**
     * The image is re-rendered only while attached. The time shows the tracked message's duration
     * when there is one, otherwise the elapsed time since the first timestamp.
     */
    fun refresh() {
        if (active) {
            var loader = imageLoader
            imageData.value = loader?.render(contact, environment.isConnected, true, 0.0f, 0.0f)
        }


        val message = currentMessage
        if(message != null) {
            timeData.value = ServerClock.formatDuration(message.getMessage().duration, false)
        } else {
        val time = call.firstTimestamp
        timeData.value = environment.eventBus.formatTimestamp(ServerClock.getDeviceTime() - time)
    }
    }

    override fun onContactUpdate(image: FileNode, loadedContact: Contact) {
        // Updates for any other contact are ignored.
        if (!loadedContact.sameAs(contact)) {
            return
        }
        imageData.value = image
    }

    /**
     * Identity depends only on the call, so two view models for the same call compare equal and
     * hash alike.
     */
    override fun equals(other: Any?): Boolean {
        return other is CallInfoViewModel && other.call == call
    }

    override fun hashCode(): Int {
        return call.hashCode()
    }

    override fun toString(): String {
        return call.toString()
    }
}
