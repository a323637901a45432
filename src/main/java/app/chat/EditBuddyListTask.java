/*
 * Builds the JSON body of an "edit_buddy_list" command that changes one field of a channel or user
 * entry, and gives it to the ChannelRequest base for sending. Each static factory creates a task
 * and fills payload once through buildEditCommand. buildPayload then returns that stored array, so
 * a task carries exactly one command.
 */
package app.chat;

import app.channel.Channel2;
import app.channel.ChatUser;
import app.core2.ImageUtils;
import app.util2.StringUtils;

import org.json.JSONObject;

public final class EditBuddyListTask extends ChannelRequest {
    private byte[] payload;

    /**
     * Item and name are quoted as JSON strings, but field goes in unquoted and value is inserted
     * raw, so callers pass value already as JSON text such as "true", "null" or a quoted string.
     * For example, item "channel", name "x", field "images" and value "true" give
     * {"command":"edit_buddy_list","item":"channel","name":"x","value":{"images":true}}.
     */
    private static byte[] buildEditCommand(String item, String name, String field, String value) {
        StringBuilder sb = new StringBuilder();
        sb.append("{\"").append("command").append("\":\"").append("edit_buddy_list").append("\",\"");
        sb.append("item").append("\":").append(JSONObject.quote(item)).append(",\"");
        sb.append("name").append("\":").append(JSONObject.quote(name)).append(",\"");
        sb.append("value").append("\":{");
        sb.append("\"").append(field).append("\":").append(value);
        sb.append("}}");
        return StringUtils.toUtf8Bytes(sb.toString());
    }

    /**
     * Private, so tasks come only from the factories, which set payload before returning.
     */
    private EditBuddyListTask(SessionManager appController) {
        super(appController);
    }

    @Override
    protected final byte[] buildPayload() {
        return payload;
    }

    public static EditBuddyListTask forImages(SessionManager appController, Channel2 channel, boolean enabled) {
        EditBuddyListTask task = new EditBuddyListTask(appController);
        task.payload = buildEditCommand("channel", channel.getName(),
                "images", enabled ? "true" : "false");
        return task;
    }

    public static EditBuddyListTask forPasswordHash(SessionManager appController, Channel2 channel, String hash) {
        EditBuddyListTask task = new EditBuddyListTask(appController);
        // A hash that ImageUtils.isEmpty accepts is sent as JSON null, and any other hash is sent
        // as a quoted string.
        task.payload = buildEditCommand("channel", channel.getName(),
                "passwordonlyhash",
                ImageUtils.isEmpty(hash) ? "null" : JSONObject.quote(hash));
        return task;
    }

    public static EditBuddyListTask forFullName(SessionManager appController, Channel2 channel, String fullName) {
        EditBuddyListTask task = new EditBuddyListTask(appController);
        // A null name is sent as an empty quoted string, not as JSON null.
        task.payload = buildEditCommand("channel", channel.getName(),
                "full_name",
                JSONObject.quote(fullName != null ? fullName : ""));
        return task;
    }

    public static EditBuddyListTask forUserFullName(SessionManager appController, ChatUser user, String fullName) {
        EditBuddyListTask task = new EditBuddyListTask(appController);
        task.payload = buildEditCommand("user", user.getName(),
                "full_name",
                JSONObject.quote(fullName != null ? fullName : ""));
        return task;
    }

    public static EditBuddyListTask forIgnoreUntrusted(SessionManager appController, Channel2 channel, boolean ignore) {
        EditBuddyListTask task = new EditBuddyListTask(appController);
        task.payload = buildEditCommand("channel", channel.getName(),
                "ignore_untrusted",
                ignore ? "true" : "false");
        return task;
    }

    public static EditBuddyListTask forTextMessages(SessionManager appController, Channel2 channel, boolean allow) {
        EditBuddyListTask task = new EditBuddyListTask(appController);
        task.payload = buildEditCommand("channel", channel.getName(),
                "allow_text_messages",
                allow ? "true" : "false");
        return task;
    }
}
