/*
 * Declares creation of a MessageTracker from a plug-in environment and an avatar renderer.
 */
package app.newconversations

import app.avatar.AvatarRenderer
import com.seldezo.plugins.PlugInEnvironment

interface TrackerFactory {
    fun createTracker(environment: PlugInEnvironment, profileImages: AvatarRenderer): MessageTracker
}
