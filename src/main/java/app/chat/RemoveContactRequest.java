/*
 * Builds the JSON payload of a remove_contact command for one named contact and returns it as
 * UTF-8 bytes.
 */
package app.chat;

import app.util2.StringUtils;

import org.json.JSONObject;

public final class RemoveContactRequest extends ChannelRequest {
    private String contactName;
    private boolean channel;

    public RemoveContactRequest(SessionManager controller, String contactName, boolean channel) {
        super(controller);
        this.contactName = contactName;
        this.channel = channel;
    }

    @Override
    protected final byte[] buildPayload() {
        StringBuilder builder = new StringBuilder("{");
        builder.append("\"").append("command").append("\":");
        builder.append("\"").append("remove_contact").append("\",");
        builder.append("\"").append("name").append("\":");
        // JSONObject.quote escapes the name and wraps it in quotes, so special characters cannot
        // break the JSON.
        builder.append(JSONObject.quote(contactName));
        // The channel key is written only when true, giving
        // {"command":"remove_contact","name":"x","channel":true}; otherwise it is left out.
        if (channel) {
            builder.append(",");
            builder.append("\"").append("channel").append("\":true");
        }
        builder.append("}");
        String json = builder.toString();
        return StringUtils.toUtf8Bytes(json);
    }
}
