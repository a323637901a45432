package com.seldezo.platform.plugins

import app.chat.SessionManager
import app.core2.AppState
import app.message.AudioEventListener
import com.seldezo.plugins.PlugInEnvironment
import io.reactivex.rxjava3.disposables.Disposable
import scope.ApplicationScope
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The plug-in environment's audio: the client's message manager says what plays, and the
 * listeners hear each start and end of playback (the client's message-received event).
 */
class PlugInAudio : PlugInEnvironment.Audio {
    private val listeners = CopyOnWriteArrayList<AudioEventListener>()
    private var subscription: Disposable? = null

    @Synchronized
    override fun addListener(listener: AudioEventListener) {
        listeners.addIfAbsent(listener)
        // Subscribed again on each add: the plug-ins of a new application (several in one host
        // process) hear that application's event stream (ApplicationScope.restart).
        subscription?.dispose()
        subscription = ApplicationScope.subscribeCode(SessionManager.EVENT_MESSAGE_RECEIVED) {
            for (l in listeners) {
                l.adjustVolume()
            }
        }
    }

    @Synchronized
    override fun removeListener(listener: AudioEventListener) {
        listeners.remove(listener)
        if (listeners.isEmpty()) {
            subscription?.dispose()
            subscription = null
        }
    }

    override fun isPlaying(): Boolean = AppState.getClient()?.getMessageManager()?.isReceiving() == true

    override fun isActive(): Boolean {
        val manager = AppState.getClient()?.getMessageManager() ?: return false
        return manager.isReceiving() || manager.isSending()
    }
}
