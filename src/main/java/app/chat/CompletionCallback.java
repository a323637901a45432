package app.chat;

import app.core2.AppState;
import app.ui.Player;
import app.ui.SyncController;

import channels.Channel;

/**
 * Asks the player to play or stop, realizes the channel if requested, and lets the owner continue
 * when the player did not handle it.
 */
public final class CompletionCallback implements SyncController.Operation {
    public CompletionCallback(MessageManager owner,
                              boolean shouldPlay,
                              boolean shouldRealize,
                              Channel contact) {
        this.owner = owner;
        this.shouldPlay = shouldPlay;
        this.shouldRealize = shouldRealize;
        this.contact = contact;
    }

    public final MessageManager owner;
    public final boolean shouldPlay;
    public final boolean shouldRealize;
    public final Channel contact;

    @Override
    public final void execute() {
        Player player = AppState.getSessionState();
        // No player counts as not handled. shouldPlay chooses between play and stop.
        boolean handled = player != null ? shouldPlay ? player.play(null) : player.stop(null) : false;
        // The channel is realized whatever the player returned, and before the owner continues.
        if (shouldRealize && contact != null) {
            contact.realize();
        }
        // The owner continues only when there is no player or the player returned false.
        if (!handled) {
            owner.continuePlayback();
        }
    }
}
