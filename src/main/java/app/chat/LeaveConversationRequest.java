/*
 * Status request whose payload is a leave_conversation command carrying the conversation id, sent
 * as UTF-8 JSON.
 */
package app.chat;

import app.util2.StringUtils;

import org.json.JSONObject;

/**
 * Asks the server to leave a conversation.
 */
public final class LeaveConversationRequest extends BaseStatusRequest {

    private final String conversationId;

    protected LeaveConversationRequest(SessionManager owner, String cid) {
        super(owner);
        conversationId = cid;
    }

    @Override
    protected final byte[] buildPayload() {
        // With no id there is nothing to send, and null is returned to BaseStatusRequest in place
        // of a payload.
        if (conversationId == null) {
            return null;
        }
        StringBuilder payload = new StringBuilder();
        payload.append("{\"");
        payload.append("command");
        payload.append("\":\"");
        payload.append("leave_conversation");
        payload.append("\",\"");
        payload.append("id");
        payload.append("\":");
        // quote escapes the id, so quotes or backslashes in it keep the JSON valid.
        payload.append(JSONObject.quote(conversationId));
        payload.append("}");
        return StringUtils.toUtf8Bytes(payload.toString());
    }
}
