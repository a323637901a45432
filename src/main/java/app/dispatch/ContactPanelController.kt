/*
 * Chooses which of three panels, and which dispatch view model, represents the current channel.
 * The choice is made from that channel's call store. selectPanel() resolves the view model class,
 * obtains the instance from the activity-scoped ViewModelProvider and binds it to the matching
 * panel, unbinding the previous panel when it changes. The other methods forward queries and state
 * to whichever controller is current, answering null or false when there is none.
 */
package app.dispatch

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.calls.CallContext
import app.calls.CallChannel
import app.calls.CallStatus
import app.analytics.CallEventLogger.CallMethod
import app.chat.IncomingMessage
import app.contacts.model.ChannelUser
import app.contacts.model.Contact
import app.message.MessageStatus
import com.seldezo.ui.ButtonController

class ContactPanelController(
    private val environment: CallContext,
    activity: AppCompatActivity,
    buttons: ButtonController,
    talkRoot: ViewGroup,
    contactInfoRoot: ViewGroup,
    contactInfoContainer: View
) {

    private val contactPanel = DispatchBanner(
        contactInfoRoot,
        contactInfoContainer,
        buttons,
        activity,
        LayoutInflater.from(activity),
        environment
    )
    private val talkPanel = DispatchQueueView(
        activity,
        talkRoot,
        LayoutInflater.from(activity)
    )
    private val contactInfoPanel = ActiveCallView(
        contactInfoRoot,
        contactInfoContainer,
        activity,
        LayoutInflater.from(activity)
    )
    private val viewModelProvider = ViewModelProvider(
        activity,
        ViewModelFactory(
            environment
        )
    )
    private var panelHolder: PanelHolder<*>? = null
    var controller: ContactActions? = null
        private set

    /**
     * A status that is not an IncomingMessage fails the cast with an exception; a null status, or
     * one without a message, yields false.
     */
    fun isMessageHandled(message: MessageStatus?): Boolean {
        var handled = false
        val incMessage = message as IncomingMessage?
        if (incMessage != null) {
            val msg = incMessage.getMessage()
            if (msg != null) {
                handled = controller?.isMessageEnabled(msg) ?: false
            }
        }
        return handled
    }

    /**
     * The choice runs like this. A non-call channel gives no panel. A missing or non-sequential
     * call store gives CallViewModel. A sequential but empty store gives DispatchCallViewModel.
     * Otherwise the result is ActiveCallViewModel if some call was answered by the current account
     * and DispatchCallViewModel if not.
     */
    fun selectPanel(flag: Boolean) {
        var answeredByMe = false
        val env = environment
        val currState = env.notifier.channel
        var panelType: Class<out ViewModel>? = null
        val callChannel = currState.getContact() as? CallChannel
        if (callChannel != null) {
            val callStore = callChannel.callStore
            if (callStore != null && callStore.sequential) {
                if (!callStore.isEmpty()) {
                    val iterator = callStore.iterator()
                    // The loop stops at the first ANSWERED call whose dispatcher equals the
                    // account display name, ignoring case. For example, with calls [RINGING,
                    // ANSWERED by "Ann"] and account "ann", answeredByMe ends true.
                    do {
                        answeredByMe = false
                        if (!iterator.hasNext()) {
                            break
                        }
                        val call = iterator.next()
                        if (call.status == CallStatus.ANSWERED) {
                            val equal = Contact
                                .equalsIgnoreCase(call.dispatcher, env.accountStore.getCurrentAccount()?.getDisplayName())
                            if (equal) {
                                answeredByMe = true
                            }
                        }
                    } while (!answeredByMe)
                    if (answeredByMe) {
                        panelType = ActiveCallViewModel::class.java
                    } else {
                        panelType = DispatchCallViewModel::class.java
                    }
                } else {
                    panelType = DispatchCallViewModel::class.java
                }
            }
            if (panelType == null) {
                panelType = CallViewModel::class.java
            }
        }
        // A true flag forces the view model to be fetched again. A null panelType with no
        // controller also enters this branch and clears everything.
        if (flag || controller == null || controller!!.javaClass != panelType) {
            if (panelType == null) {
                panelHolder?.showViewModel(null)
                panelHolder?.release()
                controller = null
                return
            }
            // ViewModelProvider returns the same instance for a class within the activity's store,
            // so switching back reuses the earlier view model.
            val viewModel = viewModelProvider[panelType]
            // A view model that does not implement ContactActions leaves no controller, and then
            // no panel is chosen below.
            controller = if (viewModel is ContactActions) viewModel else null
        }
        controller?.onShown()
        val c = controller
        val panel: PanelHolder<*>?
        val prevModel = if (panelHolder != null) panelHolder!!.viewModel else null
        if (c is CallViewModel) {
            panel = contactPanel
            contactPanel.showViewModel(c)
        } else if (c is DispatchCallViewModel) {
            panel = talkPanel
            talkPanel.showViewModel(c)
        } else if (c is ActiveCallViewModel) {
            panel = contactInfoPanel
            contactInfoPanel.showViewModel(c)
        } else {
            panel = null
        }
        // If the same model is already shown, only the new panel is released and the binding is
        // kept.
        if (prevModel == c) {
            panel?.release()
            return
        }
        val prev = panelHolder
        // When the panel changes, the previous panel is unbound before the new one is recorded.
        if (prev != panel) {
            prev?.showViewModel(null)
            prev?.release()
        }
        panel?.release()
        this.panelHolder = panel
    }

    /**
     * A null user, or the lack of a controller, gives null.
     */
    fun getChannelLabel(args: ChannelUser?): String? {
        return if (args != null) {
            controller?.getChannelLabel(args)
        } else null
    }

    /**
     * Permissions are denied when the user is null or no controller is set.
     */
    fun canPerform(user: ChannelUser?, method: CallMethod): Boolean {
        return if (user != null) {
            controller?.isAllowed(user, method) ?: false
        } else false
    }

    fun setPrimaryActive(playing: Boolean) {
        controller?.setPlaying(playing)
    }

    /**
     * Only the queue panel is affected, whichever panel is currently active.
     */
    fun setTalkActive(active: Boolean) {
        talkPanel.setAnimated(active)
    }
}
