/*
 * Builds the create_conversation request body by hand as JSON text. The body holds the command,
 * the quoted user names as an array and the quoted conversation name, encoded as UTF-8 for the
 * BaseStatusRequest it extends.
 */
package app.chat;

import org.json.JSONObject;

import app.util2.StringUtils;

public final class CreateConversationTask extends BaseStatusRequest {

    protected CreateConversationTask(SessionManager owner, String[] userNames, String conversationName) {
        super(owner);
        users = userNames;
        this.conversationName = conversationName;
    }

    @Override
    protected final byte[] buildPayload() {
        StringBuilder b = new StringBuilder();
        b.append("{\"").append("command").append("\":\"").append("create_conversation").append("\",\"");
        b.append("users").append("\":[");
        // A comma goes only before the second and later names, so {"a","b"} yields ["a","b"] and
        // an empty array yields [].
        for (int i = 0; i < users.length; i++) {
            if (i > 0) {
                b.append(",");
            }
            b.append(JSONObject.quote(users[i]));
        }
        b.append("],\"").append("conversation_name").append("\":").append(JSONObject.quote(conversationName)).append("}");

        return StringUtils.toUtf8Bytes(b.toString());
    }

    private String[] users;
    private String conversationName;
}
