/*
 * Builds a channel_report_mute command as a JSON object, turns its text into UTF-8 bytes and hands
 * them with the controller to CommandRequest.
 */
package app.chat;

import app.util2.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports a user's mute state and the users count for a channel.
 */
final class ChannelMuteRequest extends CommandRequest {
    public ChannelMuteRequest(SessionManager controller, String incidentId, String channelId,
            boolean reset, int errorCode) throws JSONException {
        super(controller, StringUtils.toUtf8Bytes(
                createPayload(incidentId, channelId, reset, errorCode).toString()));
    }

    private static JSONObject createPayload(String incidentId, String channelId, boolean reset,
            int errorCode) {
        // incidentId is stored under user, reset under muted and errorCode under users_count;
        // org.json drops a key rather than storing null, so a null incidentId or channelId leaves
        // that key out.
        JSONObject p = new JSONObject();
        try {
            p.put("command", "channel_report_mute");
            p.put("user", incidentId);
            p.put("channel", channelId);
            p.put("muted", reset);
            p.put("users_count", errorCode);
        } catch (JSONException e) {
            // ignore
        }
        return p;
    }
}
