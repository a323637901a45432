/*
 * VoxController bound to a MessageManager for handsfree messages. It always reports itself as
 * transmitting. When a transmission ends it logs, asks the owner to end the message
 * asynchronously, and stops. A state change only logs and stops. onStop dispatches event 140 on
 * the owner's context and asks again for the message to end. Transmission start does nothing.
 */
package app.chat;

import events.Event;
import com.seldezo.platform.audio.VoxController;

import app.core2.AppState;
import app.message.CallManager;
import app.settings2.ConfigAccess;
import app.ui.AppGlobals;
import app.ui.Logger;

final class HandsfreeSession extends VoxController {

    HandsfreeSession(MessageManager owner, CallManager core) {
        super(core, true);
        this.owner = owner;
    }

    @Override
    public final boolean isTransmitting() {
        // Returning true unconditionally means the controller is always treated as transmitting,
        // whatever the audio level.
        return true;
    }

    @Override
    public final void onTransmissionEnd() {
        ConfigAccess config = AppState.getConfig();
        Logger logSink = AppGlobals.getLogSink();
        logSink.warn("(HANDSFREE) Message end");
        owner.endMessageAsync();
        stop();
    }

    @Override
    public final void onTransmissionStart() {

    }

    @Override
    public final void onStateChanged() {
        ConfigAccess config = AppState.getConfig();
        Logger logSink = AppGlobals.getLogSink();
        logSink.warn("(HANDSFREE) Cleanup");
        stop();
    }

    @Override
    public final void onStop() {
        MessageManager.getContext(owner).dispatch(new Event(140));
        owner.endMessageAsync();
    }

    final MessageManager owner;
}
