package app.plugin

import app.newconversations.MessageTracker
import app.newconversations.NewConversationNotifier
import app.newconversations.NewConversationsManager
import app.newconversations.TrackerFactory
import app.notification.ContactResolver
import app.navigation.ActivityNavigator
import app.ui.AppGlobals
import app.core2.AppState
import app.avatar.AvatarRenderer
import com.seldezo.plugins.PlugInEnvironment

/**
 * Shared factory for message trackers that takes a flag over whether to enable the internal tracker instead of relying on the plugin flag
 */
class PluginFactory(private val forceEnabled: Boolean) : TrackerFactory {
    /**
     * Each call builds a new notifier, resolver and manager.
     */
    override fun createTracker(environment: PlugInEnvironment, profileImages: AvatarRenderer): MessageTracker {
        val notifier = NewConversationNotifier(
            internalNotifs = environment.notifier,
            eventBus = ActivityNavigator(environment.context),
            languageManager = environment.strings,
            messageManager = AppState.getMessaging()
        )

        // The account and the contacts are read from AppState each time these lambdas run, while
        // displayNames and config are captured now.
        val resolver = ContactResolver(
            accountProvider = { AppState.getClient().currentUser },
            contactsProvider = { AppState.getClient().contactList },
            contactFactory = AppGlobals.displayNames,
            settings = AppState.getConfig()
        )

        // forceEnabled turns the manager on even when the plugin flag is off, but it can never
        // turn it off.
        val shouldEnable = forceEnabled || environment.isPluginEnabled

        return NewConversationsManager(
            notifier = notifier,
            avatarRenderer = profileImages,
            contactResolver = resolver,
            conversationClearedEventSource = environment.messageManager.conversationClearedEvents,
            incomingChannelMessageEventSource = environment.incomingChannelMessageEvents,
            incomingTextMessageEventSource = environment.incomingTextMessageEvents,
            textMessageReadEventSource = environment.textMessageReadEvents,
            textMessageSentEventSource = environment.textMessageSentEvents,
            enabled = shouldEnable
        )
    }
}
