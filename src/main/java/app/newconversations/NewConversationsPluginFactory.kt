package app.newconversations

import app.dialogs.PluginHolder

/**
 * Holds the running new-conversations plug-in for those who wait for it.
 */
class NewConversationsPluginFactory : PluginHolder<NewConversationsPlugin>() {
    companion object {
        @JvmStatic
        val instance = NewConversationsPluginFactory()
    }
}
