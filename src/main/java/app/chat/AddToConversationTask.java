/*
 * Builds the request body that asks the server to add a list of users to an ad hoc conversation.
 * The conversation is identified by the channel's name, which the constructor reads from the
 * channel, and buildPayload writes the body by hand as UTF-8 JSON.
 */
package app.chat;

import org.json.JSONObject;

import app.channel.AdhocChat;
import app.util2.StringUtils;

public final class AddToConversationTask extends BaseStatusRequest {
    private String conversationName;
    private String[] userNames;

    protected AddToConversationTask(SessionManager controller, AdhocChat channel, String[] userNames) {
        super(controller);
        this.userNames = userNames;
        this.conversationName = channel.getName();
    }

    @Override
    protected final byte[] buildPayload() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"").append("command").append("\"").append(":").append("\"").append("add_to_conversation").append("\"");
        sb.append(",");
        sb.append("\"").append("users").append("\"").append(":");
        sb.append("[");
        // Commas go only before the second and later names, so an empty array gives "users":[].
        // Each name is escaped and quoted by JSONObject.quote.
        for (int i = 0; i < this.userNames.length; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(JSONObject.quote(this.userNames[i]));
        }
        sb.append("]");
        sb.append(",");
        sb.append("\"").append("id").append("\"").append(":");
        // The conversation is sent under "id" using the channel name taken in the constructor, not
        // any other identifier.
        sb.append(JSONObject.quote(this.conversationName));
        sb.append("}");

        return StringUtils.toUtf8Bytes(sb.toString());
    }
}
