/*
 * Turns conversations into system notifications and reports what the user did with them.
 * addConversation builds or refreshes one notification per conversation id, kept in a map guarded
 * by its own lock, and removeConversation hides it and forgets it. Button taps and dismissals
 * record a method or respond name on the conversation's analytics event. They then either navigate
 * to the conversation or publish it on the one subject that both conversationUpdates and
 * dismissals expose.
 */
package app.newconversations

import app.core.ServerClock
import app.util.StringHelper
import com.ibnux.banten.R
import app.dialogs.Notification2
import app.dialogs.NotificationAction
import app.dialogs.NotificationFactory
import app.language.TextFormatter
import app.message.CallManager
import app.navigation.Destination
import app.navigation.Navigator
import app.navigation.NotificationKind
import io.reactivex.rxjava3.subjects.Subject
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.core.Observable

class NewConversationNotifier(
        private val internalNotifs: NotificationFactory,
        private val eventBus: Navigator,
        private val languageManager: TextFormatter,
        private val messageManager: CallManager
) : ConversationStore {
  private val conversationSubject: PublishSubject<Conversation> = PublishSubject.create()
  /**
   * Keyed by conversation id, so a repeat add updates the existing notification instead of
   * stacking a new one.
   */
  private val activeNotifications = HashMap<String, Notification2>()

  override fun addConversation(conversation: Conversation) {
    synchronized(activeNotifications) {
      // Reuse the notification already shown for this conversation, if any
      val h = activeNotifications[conversation.getConversationId()] ?: buildNotification(conversation)

      // The title and lines are rewritten on every add, so the shown text follows the current
      // message list; a null label leaves the name empty.
      h.action = (
              NotificationAction(
                      "primary",
                      languageManager
                              .lookupString("new_conversations_notification_title")
                              .replace("%name%", conversation.displayName.label.orEmpty(), false),
                      null,
                      false,
                      true,
                      true
              ) { sendResponse(conversation, 2) })

      // Builds one line per message, in list order; a message without a sender uses the template
      // without a name.
      h.lines = (
              conversation
                      .messages
                      .map { message: WrappedMessage ->
                        val name = message.sender?.label
                        if (name == null) {
                          languageManager.lookupString("new_conversations_notification_item")
                              .replace("%time%", ServerClock.formatTime(ServerClock.toServerTime(message.getTimestamp())), false)
                        } else {
                          val formatted = languageManager.lookupString("new_conversations_notification_item_with_name")
                          val time = ServerClock.formatTime(ServerClock.toServerTime(message.getTimestamp()))
                          formatted.replace("%time%", time, false)
                              .replace("%name%", name, false)
                        }
                      })

      h.icon = conversation.contact
      h.setVisible(true)

      // Storing the notification after the update also registers a freshly built one on the first
      // add.
      activeNotifications[conversation.getConversationId()] = h
    }
  }

  override fun removeConversation(id: String) {
    synchronized(activeNotifications) {
      // Hides the notification before removing it; an unknown id does nothing.
      activeNotifications[id]?.setVisible(false)
      activeNotifications.remove(id)
    }
  }

  private fun sendResponse(conversation: Conversation, method: Int) {
    // Overwrites the respond name set at construction with the one for the tapped action, then
    // opens the conversation.
    conversation.extras.addProperty("system_notif_respond", StringHelper.getRespondName(method))
    eventBus.navigate(Destination.Talk(conversation.getConversationId()), NotificationKind.NOTIFICATION)
  }

  private fun buildNotification(conv: Conversation): Notification2 {
    val h = internalNotifs.createWithSound(true)

    // Every dismissal publishes the conversation; only a VIA_SELDEZO dismissal also sets method 1.
    h.onDismiss = { dismissal ->
      if (dismissal == Notification2.Dismissal.VIA_SELDEZO) {
        conv.setMethod(1)
      }
      conversationSubject.onNext(conv)
    }
    h.iconRes = R.drawable.ic_notification
    h.colorRes = R.color.new_conversations_notification_color

    // These actions are built once per notification and stay bound to the Conversation passed the
    // first time, even when a later add reuses the notification.
    val list = ArrayList<NotificationAction>()
    list.add(NotificationAction(
            "respond",
            "new_conversations_respond",
            null,
            true,
            true,
            true
    ) {
      sendResponse(conv, 3)
    })

    list.add(NotificationAction(
            "ignore",
            "new_conversations_ignore",
            null,
            true,
            true,
            false
    ) {
      // Records method 3 and publishes the conversation, but does not navigate or hide the
      // notification.
      conv.setMethod(3)
      conversationSubject.onNext(conv)
    })

    // Replay is offered only if it is allowed when the notification is built; later adds do not
    // check again.
    if (messageManager.canReplay(conv.getConversationId())) {
      list.add(NotificationAction(
              "replay",
              "new_conversations_replay",
              null,
              true,
              false,
              false
      ) {
        conv.extras.addProperty("replay", 1)
        messageManager.replay(conv.getConversationId())
      })
    }

    h.actions = list
    return h
  }

  /**
   * A PublishSubject, so subscribers see only conversations published after they subscribe.
   */
  override val conversationUpdates: Observable<Conversation>
    get() = conversationSubject

  /**
   * The same subject as conversationUpdates, typed as Subject so that holders can also push
   * conversations into it.
   */
  val dismissals: Subject<Conversation>
    get() = conversationSubject
}
