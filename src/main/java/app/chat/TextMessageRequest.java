package app.chat;

import androidx.annotation.NonNull;

import app.account.Account2;
import app.channel.Channel2;
import app.channel.ChatEntry;
import contacts.ContactList;
import app.connection.Connection;
import app.connection.MessageEncoder;
import app.core2.ImageUtils;
import app.crypto.Key;
import app.ui.NamedItem;
import app.ui.ProxyEndpoint;
import app.util2.StringUtils;

import dispatch.DispatchRequest;

import org.json.JSONObject;

/**
 * Sends one encrypted channel text message to every endpoint of the channel. sent, vid,
 * recipients, rid and error are filled in from the responses.
 */
public final class TextMessageRequest extends SendWorker {
    private byte[] payload;
    private String vid;
    private int recipients;
    private long rid;
    private final Channel2 contact;
    @NonNull
    private final NamedItem author;
    private String error;
    private boolean sent;

    public TextMessageRequest(SessionManager controller, Channel2 channel, String text, String targetId, long timestampMs, @NonNull NamedItem author) {
        super(controller);
        contact = channel;
        this.author = author;
        // A null channel queues no requests and leaves payload null.
        if (channel == null) {
            return;
        }
        int i = 0;
        StringBuilder tag = new StringBuilder(" [");
        // Queues one request per endpoint and builds a log tag, e.g. two endpoints give " [TCP a,
        // TCP b]".
        for (ProxyEndpoint target : channel.getMessages()) {
            Request request = new Request();
            request.target = target;
            entries.add(request);
            i++;
            if (i > 1) {
                tag.append(", ");
            }
            tag.append("TCP ");
            tag.append(request.target);
        }
        tag.append("]");
        // Zero endpoints means the channel is offline and nothing will be sent.
        if (i > 0) {
            Log2.logInfo("Sending encrypted text message to " + channel + tag);
        } else {
            Log2.logError("Can't send text message to offline " + channel);
        }
        // The payload is built once and shared by every endpoint. Each request then encodes it
        // with its own connection keys.
        payload = null;
        if (contact != null) {
            StringBuilder json = new StringBuilder("{\"").append("command").append("\":\"").append("channel_text_message").append("\",\"");
            json.append("message");
            json.append("\":");
            // quote escapes the text, so user input cannot break the hand-built JSON.
            json.append(JSONObject.quote(text));
            json.append(",\"");
            json.append("id");
            json.append("\":");
            // One id per request object, so every endpoint receives the same message id.
            json.append(request.getGroupManager().nextMessageId());
            json.append(",\"");
            json.append("uid");
            json.append("\":");
            json.append(JSONObject.quote(targetId));
            json.append(",\"");
            json.append("sts");
            json.append("\":");
            // Converted to whole seconds, e.g. 12345 ms gives 12.
            json.append(timestampMs / 1000);
            ContactList conversation = request.getConversation();
            // Company fields are sent only when the channel has a controller. The name falls back
            // to the user's custom status and then to "". A null logo becomes "".
            if (contact.getController() != null) {
                String companyName = conversation.getCompanyName();
                if (ImageUtils.isEmpty(companyName)) {
                    companyName = ((Account2) request.getCurrentUser()).getCustomStatus();
                }
                json.append(",\"");
                json.append("company_name");
                json.append("\":");
                if (companyName == null) {
                    companyName = "";
                }
                json.append(JSONObject.quote(companyName));
                json.append(",\"");
                json.append("company_logo");
                json.append("\":");
                String companyLogo = conversation.getCompanyLogo();
                json.append(JSONObject.quote(companyLogo != null ? companyLogo : ""));
            }
            json.append(DispatchRequest.callIdJsonFragment(contact));
            // The author's label is included only when the conversation shows author names.
            if (conversation.showsAuthorName()) {
                json.append(",\"");
                json.append("author_full_name");
                json.append("\":");
                json.append(JSONObject.quote(author.getLabel()));
            }
            payload = StringUtils.toUtf8Bytes(json.append("}").toString());
        }
    }

    @Override
    protected final byte[] buildPayload(@NonNull Request request) {
        Connection connection = request.connection;
        ChatEntry channel = contact;
        if (connection == null || channel == null) {
            return null;
        }
        // Without the channel's key the message cannot be encrypted, so this endpoint gets no
        // payload.
        Key someKey = channel.getLocation();
        if (someKey == null) {
            StringBuilder tag = new StringBuilder("Failed to send text message to ");
            tag.append(contact);
            tag.append(" (");
            Log2.logError(tag.append(request.target).append(", no public key)").toString());
            return null;
        }
        return MessageEncoder.encodeSigned(false, payload, name, connection.getKey(), connection.getRemote(), tag, this.request.getCurrentChannelName(), null, someKey, false);
    }

    @Override
    protected final void onResponse(Request request) {
        boolean isSent = false;
        // Only packet type 0 is parsed. Anything else is recorded as "unrecognized content".
        if (request.parser != null && request.parser.getPacketType() == 0) {
            try {
                JSONObject jobj = new JSONObject(request.parser.getBodyString());
                error = jobj.optString("error", "");
                // A missing or empty "error" field means success, and only then are vid,
                // recipients and rid read.
                if (error.length() == 0) {
                    vid = jobj.optString("vid");
                    recipients = jobj.optInt("recipients");
                    rid = jobj.optLong("rid");
                    isSent = true;
                }
            } catch (Throwable ignored) {
                error = "can't parse";
            }
        } else {
            error = "unrecognized content";
        }
        if (isSent) {
            // sent is never reset, so one confirming endpoint is enough. error still reflects the
            // last response handled.
            sent = true;
            StringBuilder tag = new StringBuilder("Sent text message to ");
            tag.append(contact);
            tag.append(" (");
            Log2.logInfo(tag.append(request.target).append(")").toString());
            return;
        }
        StringBuilder tag = new StringBuilder("Failed to send text message to ");
        tag.append(contact);
        tag.append(" (");
        tag.append(request.target);
        tag.append(", error: ");
        tag.append(error);
        tag.append(")");
        Log2.logError(tag.toString());
    }

    @Override
    protected final void onReadError(Request request) {
        error = "read error";
        StringBuilder tag = new StringBuilder("Failed to send text message to ");
        tag.append(contact);
        tag.append(" (");
        Log2.logError(tag.append(request.target).append(", read error)").toString());
        super.onReadError(request);
    }

    @Override
    protected final void onSendError(Request request) {
        error = "send error";
        StringBuilder tag = new StringBuilder("Failed to send text message to ");
        tag.append(contact);
        tag.append(" (");
        Log2.logError(tag.append(request.target).append(", send error)").toString());
        super.onSendError(request);
    }

    @Override
    protected final Connection openConnection(Request request) {
        // Uses kind 3, the same one the tunnel requests choose for TCP, which matches the "TCP"
        // log label.
        return createMessage(3);
    }

    @Override
    protected final int getTimeout() {
        return 5000;
    }

    public final String getError() {
        return error;
    }

    public final int getRecipients() {
        return recipients;
    }

    public final long getRid() {
        return rid;
    }

    public final String getVid() {
        return vid;
    }

    public final boolean isSent() {
        return sent;
    }
}
