/*
 * Supplies the active call panel with LiveData for the profile image, display name, channel name
 * and end-call label, and emits navigation destinations for the current active call. Each value is
 * derived on demand from the environment: the notifier's contact taken as a CallChannel, that
 * channel's active call from its callStore, and a contact built from the call's user. onShown
 * recomputes the labels and image, and the image loader pushes later avatar changes through
 * onContactUpdate. onCleared releases the loader.
 */
package app.dispatch

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.analytics.CallEventLogger
import app.avatar.AvatarRenderer
import app.avatar.ContactUpdateListener
import app.calls.Call
import app.calls.CallChannel
import app.calls.CallContext
import app.contacts.model.ChannelUser
import app.contacts.model.Contact
import app.icons.FileNode
import app.navigation.Destination
import com.ibnux.banten.R
import com.seldezo.ui.AdapterUtils

class ActiveCallViewModel(environment: CallContext) :
    BaseContactViewModel(environment), ContactUpdateListener {

    private val imageData = MutableLiveData<FileNode?>()
    private val nameData = MutableLiveData<String>("")
    /**
     * Formatted channel name, or null when the notifier's contact is not a CallChannel; onShown
     * recomputes it.
     */
    private val channelData = MutableLiveData<String?>(getCallChannel()?.let {
        environment.userStore.formatContactName(it)
    })
    private val endCallLabel = MutableLiveData<String>(environment.eventBus.getString("dispatch_end_call"))
    /**
     * One-shot stream: each destination posted here is followed at once by null.
     */
    private val callEvents = MutableLiveData<Destination?>()
    /**
     * Registered below to receive avatars for this model at the queue's profile image size, and
     * released in onCleared.
     */
    private val imageLoader: AvatarRenderer? = environment.authSession

    init {
        imageLoader?.register(this, AdapterUtils.getResDimension(R.dimen.dispatch_queue_profile_image_size))
    }

    /**
     * Does nothing when there is no channel or no active call. Otherwise it posts a CallHistory
     * destination built from the channel name and the call's user, author name and id.
     */
    private fun publishCallInfo() {
        val activeCallInfo = getActiveCallInfo()
        if (activeCallInfo != null) {
            callEvents.value = Destination.CallHistory(
                getCallChannel()?.let {
                    environment.userStore.formatContactName(it)
                },
                activeCallInfo.user,
                activeCallInfo.authorName,
                activeCallInfo.id
            )
            // Cleared right away so the event is delivered only once
            callEvents.value = null
        }
    }

    fun getProfileImage(): LiveData<FileNode?> {
        return imageData
    }

    fun getChannelName(): LiveData<String?> {
        return channelData
    }

    fun getContactName(): LiveData<String> {
        return nameData
    }

    fun getEndCallText(): LiveData<String> {
        return endCallLabel
    }

    fun getCallEvents(): LiveData<Destination?> {
        return callEvents
    }

    override fun onShown() {
        val ch = getCallChannel()
        channelData.setValue(ch?.let {
            environment.userStore.formatContactName(it)
        })
        val activeCallInfo = getActiveCallInfo()
        // Example: an active call whose authorName is empty, or no active call at all, falls back
        // to the formatted name of the channel user. A non-empty authorName is used as given.
        val defaultAuthorId = if (activeCallInfo?.authorName.isNullOrEmpty()) {
            environment.userStore.formatContactName(getChannelUser())
        } else {
            activeCallInfo?.authorName
        }
        // A null name becomes an empty string both going in and coming out, so nameData never
        // holds null.
        nameData.value = environment.userStore.formatDisplayName(getChannelUser().getName() ?: "", defaultAuthorId, false) ?: ""
        imageData.value = imageLoader?.render(getChannelUser(), environment.isConnected, true, 0.0f, 0.0f)
        endCallLabel.value = environment.eventBus.getString("dispatch_end_call")
    }

    override fun isEnabled(): Boolean {
        return true
    }

    /**
     * Always allows the call, after passing the dispatcher-in-call message string to setEndpoint.
     */
    override fun isAllowed(channelUser: ChannelUser, analyticsMethod: CallEventLogger.CallMethod): Boolean {
        environment.setEndpoint(environment.eventBus.getString("dispatch_error_dispatcher_in_call"))
        return true
    }

    override fun onCleared() {
        super.onCleared()
        imageLoader?.release()
    }

    override fun onContactUpdate(image: FileNode, contact: Contact) {
        // Avatar updates for any other contact are dropped. sameAs compares against a contact
        // rebuilt from the current active call on each update.
        if (!contact.sameAs(getChannelUser())) return
        imageData.value = image
    }

    private fun getCallChannel(): CallChannel? {
        return environment.notifier.channel.getContact() as? CallChannel
    }

    private fun getChannelUser(): Contact {
        val channelUser = getActiveCallInfo()?.user
        // With no active call this builds a contact from an empty user string, so callers always
        // get a Contact.
        return environment.socket.createContact(channelUser ?: "", 0)
    }

    private fun getActiveCallInfo(): Call? {
        val callStore = getCallChannel()?.callStore
        return callStore?.findActive()
    }

    fun joinCallChannel() {
        val call = getActiveCallInfo()
        if (call != null) {
            // A non-null call means getCallChannel returned a CallChannel during the lookup above;
            // the assertion relies on it still doing so.
            environment.callState.onCallAdded(getCallChannel()!!, call, null)
        }
    }

    /**
     * Both reload entry points do the same work: they publish the active call's history
     * destination.
     */
    fun reloadCallInfo() {
        publishCallInfo()
    }

    fun reloadCallInfoOnError() {
        publishCallInfo()
    }
}
