/*
 * Sends at most one part_unsubscribe command for a contact, after clearing channel-side state.
 * Channel and adhoc contacts have their user store reset, and adhoc contacts also have their
 * permission cleared. If the name is non-empty, a JSON payload naming it becomes the only pending
 * chunk. sendNextChunk is called even when nothing was queued, for example for a null contact.
 */
package app.chat;

import app.channel.AdhocChat;
import app.channel.Channel2;
import app.channel.ChatEntry;
import app.contacts.model.Contact;
import app.core2.ArrayList2;
import app.core2.ImageUtils;
import app.util2.StringUtils;

import org.json.JSONObject;

public final class UnsubscribeRequest2 extends SubscribeTask2 {
    public UnsubscribeRequest2(SessionManager controller, Contact contact) {
        super(controller);
        pendingChunks = new ArrayList2();
        if (contact != null) {
            int kind = contact.getKind();
            byte[] data = null;
            // The cast to Channel2 relies on both the channel and the adhoc kind being Channel2
            // instances.
            if (kind == ChatEntry.KIND_CHANNEL || kind == ChatEntry.KIND_ADHOC) {
                Channel2 channel = (Channel2) contact;
                channel.getUserStore().reset();
            }
            if (kind == ChatEntry.KIND_ADHOC) {
                AdhocChat chan = (AdhocChat) contact;
                chan.applyPermission(null);
            }
            String name = contact.getName();
            boolean priv = contact.isPrivate();
            if (!ImageUtils.isEmpty(name)) {
                StringBuilder buf = new StringBuilder();
                buf.append("{");
                buf.append("\"").append("command").append("\":");
                buf.append("\"").append("part_unsubscribe").append("\",");
                // Private contacts are listed under channels and others under users, e.g.
                // {"command":"part_unsubscribe","users":["x"]}.
                if (priv) {
                    buf.append("\"").append("channels").append("\":");
                } else {
                    buf.append("\"").append("users").append("\":");
                }
                buf.append("[");
                buf.append(JSONObject.quote(name));
                buf.append("]");
                buf.append("}");
                String s = buf.toString();
                data = StringUtils.toUtf8Bytes(s);
            }
            if (data != null) {
                pendingChunks.add(data);
            }

        }
        sendNextChunk();
    }

    @Override
    protected final int getTimeout() {
        return 5000;
    }
}
