/*
 * Status request whose payload is a rename_conversation command carrying the conversation id and
 * the new name, JSON-quoted and sent as UTF-8.
 */
package app.chat;

import app.util2.StringUtils;

import org.json.JSONObject;

/**
 * Asks the server to rename a conversation.
 */
public final class RenameConversationRequest extends BaseStatusRequest {

    private final String conversationId;
    private final String conversationName;

    protected RenameConversationRequest(SessionManager owner, String conversationId, String conversationName) {
        super(owner);
        this.conversationId = conversationId;
        this.conversationName = conversationName;
    }

    @Override
    protected final byte[] buildPayload() {
        // A missing id yields no payload at all; a missing name does not.
        if (conversationId == null) {
            return null;
        }
        StringBuilder payload = new StringBuilder();
        payload.append("{\"");
        payload.append("command");
        payload.append("\":\"");
        payload.append("rename_conversation");
        payload.append("\",\"");
        payload.append("id");
        payload.append("\":");
        payload.append(JSONObject.quote(conversationId));
        payload.append(",\"");
        payload.append("conversation_name");
        payload.append("\":");
        // A null name is sent as an empty string, so for id c1 and no name the body is
        // {"command":"rename_conversation","id":"c1","conversation_name":""}.
        payload.append(JSONObject.quote(conversationName != null ? conversationName : ""));
        payload.append("}");
        return StringUtils.toUtf8Bytes(payload.toString());
    }
}
