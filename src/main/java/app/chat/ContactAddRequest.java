package app.chat;

import app.core2.ImageUtils;
import app.util2.StringUtils;

import org.json.JSONObject;

/**
 * Builds an add_contact command either for a channel with an optional password hash or for a name
 * with an optional invite code. The private constructor forces use of the factories.
 */
public final class ContactAddRequest extends ChannelRequest {
    private String contactName;
    private String passhash;
    private String invite;
    private boolean channel;

    public static ContactAddRequest forChannel(SessionManager controller, String channelName, String password) {
        ContactAddRequest request = new ContactAddRequest(controller);
        request.contactName = channelName;
        request.passhash = password;
        request.channel = true;
        return request;
    }

    public static ContactAddRequest forInvite(SessionManager controller, String channelName, String inviteCode) {
        ContactAddRequest request = new ContactAddRequest(controller);
        request.contactName = channelName;
        request.invite = inviteCode;
        return request;
    }

    @Override
    protected final byte[] buildPayload() {
        StringBuilder str = new StringBuilder("{\"").append("command").append("\":\"").append("add_contact").append("\",\"");
        str.append("name");
        str.append("\":");
        str.append(JSONObject.quote(contactName));
        // Channel and invite are exclusive, so a channel request never sends an invite.
        if (channel) {
            str.append(",\"");
            str.append("channel");
            str.append("\":true");
            // An empty hash is omitted, e.g. forChannel(c, "ops", null) gives
            // {"command":"add_contact","name":"ops","channel":true}.
            if (!ImageUtils.isEmpty(passhash)) {
                str.append(",\"");
                str.append("passhash");
                str.append("\":");
                str.append(JSONObject.quote(passhash));
            }
        }
        else if (!ImageUtils.isEmpty(invite)) {
            str.append(",\"");
            str.append("invite");
            str.append("\":");
            str.append(JSONObject.quote(invite));
        }
        return StringUtils.toUtf8Bytes(str.append("}").toString());
    }

    private ContactAddRequest(SessionManager controller) {
        super(controller);
    }
}
