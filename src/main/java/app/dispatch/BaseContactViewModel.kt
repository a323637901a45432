/*
 * Supplies default ContactActions behaviour for dispatch view models: the capability checks all
 * answer false and setPlaying does nothing, while onShown is left for subclasses.
 */
package app.dispatch

import androidx.lifecycle.ViewModel
import app.analytics.CallEventLogger.CallMethod
import app.calls.CallContext
import app.contacts.model.ChannelUser
import app.message.ChatMessage

abstract class BaseContactViewModel(
    val environment: CallContext
) : ViewModel(), ContactActions {

    /**
     * Final, so subclasses cannot change it: non-moderators get null, and moderators get the
     * string the event bus returns for the dispatcher label key.
     */
    final override fun getChannelLabel(user: ChannelUser): String? {
        if(!user.isModerator) {
            return null
        }
        return environment.eventBus.lookupString("dispatch_label_dispatcher")
    }

    override fun isEnabled(): Boolean {
        return false
    }

    override fun isMessageEnabled(message: ChatMessage): Boolean {
        return false
    }

    override fun isAllowed(user: ChannelUser, method: CallMethod): Boolean {
        return false
    }

    override fun setPlaying(playing: Boolean) {

    }
}
