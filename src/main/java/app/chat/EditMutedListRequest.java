/*
 * Builds edit_muted_list command chunks from the mute and unmute lists, keeps them as the pending
 * chunks, and sends the first one at once.
 */
package app.chat;

import app.core2.ArrayList2;
import app.util2.SortedObjectList;

final class EditMutedListRequest extends InviteListCommand {
    public EditMutedListRequest(SessionManager controller, SortedObjectList mute, SortedObjectList unmute) {
        super(controller);
        this.pendingChunks = (ArrayList2) buildCommands("edit_muted_list", (String)null, "mute", "unmute", mute, unmute);
        this.sendNextChunk();
    }
}
