/*
 * Exposes the current dispatch call as LiveData for a call screen: name, status text, colors,
 * profile image and whether ending the call is offered. Each value is derived on demand from the
 * active call of the channel returned by activeCall. The fields are seeded at construction and
 * recomputed together in onShown. A listener on the end-call permission entry posts a
 * DeferredAction that recomputes only canEndCall and endCallHidden, reaching them through the
 * companion accessors. onCleared removes that listener and releases the image provider
 * registration made at construction.
 */
package app.dispatch

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.avatar.ContactUpdateListener
import app.calls.CallChannel
import app.calls.CallContext
import app.calls.CallStatus as CallState
import app.contacts.model.Contact
import app.icons.FileNode
import app.settings2.Action
import com.ibnux.banten.R
import com.seldezo.ui.AdapterUtils

class CallViewModel(
	environment: CallContext
):BaseContactViewModel(environment), ContactUpdateListener
{
	// Accessors that let DeferredAction rerun the permission check and write the private end-call
	// fields from outside the class.
	companion object
	{
		fun canEndCallLiveOf(subject: CallViewModel) = subject.canEndCall
		fun endCallHiddenLiveOf(subject: CallViewModel) = subject.endCallHidden
		fun isEndCallAllowed(subject: CallViewModel) = subject.computeEndCallAllowed()
	}
	
	init
	{
		activeCall?.callStore?.findActive()
	}

	// Properties initialize in declaration order, so this runs before attached's initializer;
	// attached still reads false here, so a CONNECTING call counts as active at creation.
	private val isActive = MutableLiveData<Boolean>(isCallActive(false))
	val activeLive: LiveData<Boolean> = isActive
	private val image = MutableLiveData<FileNode?>()
	val imageLive: LiveData<FileNode?> = image
	private val name = MutableLiveData<String?>(resolveName())
	val nameLive: LiveData<String?> = name
	private val status = MutableLiveData<String?>(resolveStatus())
	val statusLive: LiveData<String?> = status
	private val backgroundColor = MutableLiveData<Int?>(resolveBackgroundColor())
	val backgroundColorLive: LiveData<Int?> = backgroundColor
	private val textColor = MutableLiveData<Int?>(resolveTextColor())
	val textColorLive: LiveData<Int?> = textColor
	// canEndCall and endCallHidden are set as a pair, one the negation of the other, here, in
	// onShown and in DeferredAction.
	private val canEndCall = MutableLiveData<Boolean>(computeEndCallAllowed())
	val canEndCallLive: LiveData<Boolean> = canEndCall
	private val endCallText = MutableLiveData<String?>(environment.eventBus.lookupString("dispatch_end_call"))
	val endCallTextLive: LiveData<String?> = endCallText
	private val endCallTextColor = MutableLiveData<Int?>(resolveEndCallTextColor())
	val endCallTextColorLive: LiveData<Int?> = endCallTextColor
	private val endCallHidden = MutableLiveData<Boolean>(!computeEndCallAllowed())
	val endCallHiddenLive: LiveData<Boolean> = endCallHidden
	
	private val listener = CallStateListener(environment, this)
	
	// Set by setPlaying; while true, onShown skips its refresh for an inactive call, and
	// CONNECTING counts as active only if the call already was.
	private var attached = false
	
	// The entry computeEndCallAllowed reads for accepted calls; the listener added here is removed
	// in onCleared.
	private val stateFlow = environment.httpClient.allowNonDispatchUsersToEndDispatchCallEntry().apply {
		addListener(listener)
	}
	
	// Null when the environment has no authSession; then no image is rendered and onCleared skips
	// release.
	private val imageProvider = environment.authSession?.apply {
		register(this@CallViewModel, AdapterUtils.getResDimension(R.dimen.dispatch_queue_profile_image_size))
	}
	
	override fun onCleared()
	{
		super.onCleared()
		stateFlow.removeListener(listener)
		imageProvider?.release()
	}
	
	// Ignores images for any contact other than the one resolveContact derives from the current
	// call.
	override fun onContactUpdate(image: FileNode, contact: Contact)
	{
		if (!contact.sameAs(resolveContact()))
			return
		this.image.value = image
	}
	
	override fun setPlaying(playing: Boolean)
	{
		attached = playing
	}
	
	fun notifyCallAdded()
	{
		// Returns silently when there is no call channel or it has no active call.
		val activeCall = this.activeCall ?: return
		val call = activeCall.callStore?.findActive() ?: return
		environment.callState.onCallAdded(activeCall, call, null)
	}
	
	// ACCEPTED shows the dispatcher formatted by userStore, or an empty string without a
	// dispatcher; ENDED, ERROR and CONNECTING show the channel name; CONNECTED or no call gives
	// null.
	private fun resolveName(): String? =
		when (activeCall?.callStore?.findActive()?.status)
		{
			CallState.ACCEPTED   -> activeCall?.callStore?.findActive()?.dispatcher?.let { environment.userStore.formatName(it, null, false) } ?: ""
			CallState.ENDED      -> activeCall?.getName()
			CallState.ERROR      -> activeCall?.getName()
			CallState.CONNECTING -> activeCall?.getName()
			CallState.CONNECTED  -> null
			else                 -> null
		}
	
	// With a null or empty dispatcher the contact is looked up by channel name; otherwise one is
	// built from the dispatcher string.
	private fun resolveContact(): Contact?
	{
		val dispatcher = activeCall?.callStore?.findActive()?.dispatcher
		if (dispatcher.isNullOrEmpty())
			return environment.socket.getContactByName(activeCall?.getName())
		
		return environment.socket.createContact(dispatcher, 0)
	}
	
	private fun resolveStatus(): String? =
		when (activeCall?.callStore?.findActive()?.status)
		{
			CallState.ACCEPTED   -> activeCall?.getName()
			CallState.ENDED      -> environment.eventBus.lookupString("dispatch_call_ended")
			CallState.ERROR      -> environment.eventBus.lookupString("dispatch_call_disconnected")
			CallState.CONNECTING -> environment.eventBus.lookupString("dispatch_connecting")
			CallState.CONNECTED  -> null
			else                 -> null
		}
	
	// Example: attached true, current false, CONNECTING gives false; the same with current true or
	// attached false gives true. ACCEPTED, ENDED and ERROR are active regardless; CONNECTED and
	// anything else are not.
	private fun isCallActive(current: Boolean): Boolean
	{
		if (activeCall?.callStore?.findActive() == null)
			return false
		
		if (!attached || current)
			if (activeCall?.callStore?.findActive()?.status == CallState.CONNECTING)
				return true
		
		return when (activeCall?.callStore?.findActive()?.status)
		{
			CallState.ACCEPTED,
			CallState.ENDED,
			CallState.ERROR,
			           -> true
			
			else -> false
		}
	}
	
	// Returns theme attribute ids, not color values.
	private fun resolveBackgroundColor(): Int? =
		when (activeCall?.callStore?.findActive()?.status)
		{
			CallState.ACCEPTED   -> R.attr.dispatchBackgroundActiveColor
			CallState.ENDED      -> R.attr.talkPanelColor
			CallState.ERROR      -> R.attr.talkPanelColor
			CallState.CONNECTING -> R.attr.dispatchBackgroundWaitingColor
			CallState.CONNECTED  -> null
			else                 -> null
		}
	
	private fun resolveTextColor(): Int? =
		when (activeCall?.callStore?.findActive()?.status)
		{
			CallState.ACCEPTED   -> R.attr.dispatchTextNormalColor
			CallState.ENDED      -> R.attr.dispatchTextNormalColor
			CallState.ERROR      -> R.attr.dispatchTextErrorColor
			CallState.CONNECTING -> R.attr.dispatchTextNormalColor
			CallState.CONNECTED  -> null
			else                 -> null
		}
	
	// Example: CONNECTING allows ending; ACCEPTED follows the permission entry's value; ENDED,
	// ERROR, CONNECTED and no call never allow it.
	private fun computeEndCallAllowed(): Boolean
	{
		val callState = activeCall?.callStore?.findActive()?.status
		
		if (callState == CallState.CONNECTING)
			return true
		
		val acceptState = activeCall?.callStore?.findActive()?.status
		return if (acceptState == CallState.ACCEPTED)
			environment.httpClient.allowNonDispatchUsersToEndDispatchCallEntry().value
		else
			false
	}
	
	override fun onShown()
	{
		// While attached, an inactive call leaves every field at its last value.
		if (attached && isActive.value != true)
		{
			return
		}
		
		image.value = imageProvider?.render(resolveContact(), environment.isConnected, true, 0f, 0f)
		
		activeCall?.callStore?.findActive()
		name.value = resolveName()
		status.value = resolveStatus()
		backgroundColor.value = resolveBackgroundColor()
		textColor.value = resolveTextColor()
		// Passing the previous value as current keeps an already active call active through
		// CONNECTING even when attached.
		isActive.value = isCallActive(isActive.value ?: false)
		// Computed once so canEndCall and endCallHidden cannot disagree within this refresh.
		val endCallAllowed = computeEndCallAllowed()
		canEndCall.value = endCallAllowed
		endCallText.value = environment.eventBus.lookupString("dispatch_end_call")
		endCallTextColor.value = resolveEndCallTextColor()
		endCallHidden.value = !endCallAllowed
	}
	
	// Only the two states where ending can be allowed get a color.
	private fun resolveEndCallTextColor(): Int? =
		when (activeCall?.callStore?.findActive()?.status)
		{
			CallState.ACCEPTED   -> R.attr.dispatchEndCallTextActiveColor
			CallState.CONNECTING -> R.attr.dispatchEndCallTextWaitingColor
			else                 -> null
		}
	
	// Defers the update by posting a DeferredAction of kind 0 to backgroundRunner.
	class CallStateListener(
		private val environment: CallContext,
		private val owner: CallViewModel
	):Action
	{
		override fun run()
		{
			environment.backgroundRunner.post(DeferredAction(owner, 0))
		}
	}
	
	// Recomputed on each access; a channel that is not a CallChannel sends every resolver to its
	// null or false branch.
	private val activeCall: CallChannel?
		get() = environment.notifier.channel.getContact() as? CallChannel
	
}
