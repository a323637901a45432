/*
 * Sends one encrypted text_message to a chat user. The constructor builds the JSON payload once,
 * picks routes from the recipient's status and queues one Request per route. That route is a
 * single alternate endpoint when P2P is allowed and the recipient offers one; otherwise it is each
 * location that passes the filter. buildPayload encrypts the payload per connection with a key for
 * the recipient. onResponse and the error hooks record sent, recipients and error, which callers
 * read through the getters.
 */
package app.chat;

import app.channel.ChatEntry;
import app.channel.ChatUser;
import app.connection.Connection;
import app.connection.MessageEncoder;
import app.connection.PacketParser;
import app.crypto.Cipher;
import app.ui.NamedItem;
import app.ui.ProxyEndpoint;
import app.util2.StringUtils;

import androidx.annotation.NonNull;

import app.crypto.Key;

import org.json.JSONObject;

public final class SendTextTask extends SendWorker {

    public SendTextTask(SessionManager owner, ChatUser recipient, String text, Cipher keyPair, boolean sendSMS, String uid, long timeOrder, boolean allowP2P, @NonNull NamedItem author) {
        super(owner);

        this.recipient = recipient;
        this.keyPair = keyPair;
        this.author = author;
        StringBuilder m = new StringBuilder();
        m.append("{\"").append("command").append("\":\"").append("text_message").append("\",\"");
        m.append("message").append("\":").append(JSONObject.quote(text)).append(",\"");
        m.append("to").append("\":").append(JSONObject.quote(recipient == null ? null : recipient.getName())).append(",\"");
        // The id is drawn once per task from the group manager, so every route carries the same
        // id.
        m.append("id").append("\":").append(owner.getGroupManager().nextMessageId()).append(",\"");
        m.append("uid").append("\":").append(JSONObject.quote(uid)).append(",\"");
        m.append("author_full_name").append("\":").append(JSONObject.quote(author.getLabel())).append(",\"");
        if (alternateRoute) {
            m.append("timestamp");
        } else {
            m.append("sts");
        }
        // timeOrder in milliseconds is cut to whole seconds, so 1234567 becomes 1234.
        m.append("\":").append(Long.toString(timeOrder / 1000)).append("}");
        payload = StringUtils.toUtf8Bytes(m.toString());

        // With no recipient the payload still exists, but no request is queued.
        if (recipient == null) {
            return;
        }

        int routeCount = 0;
        StringBuilder routeLog = new StringBuilder();
        int status = recipient.getStatus();
        // Only statuses 1 to 5 get routes. Any other status leaves routeCount at 0, so only the
        // offline error is logged.
        if ((status == 1) || (status == 2) || (status == 4) || (status == 3) || (status == 5)) {
            ProxyEndpoint p2p = null;
            // Status 1 never tries the alternate endpoint, and in the loop below it keeps every
            // location.
            if (status == 1) {
                routeLog.append(" through offline location");
            } else if (allowP2P && !recipient.isFrozen()) {
                p2p = recipient.getDraft();
                if (p2p != null) { // Alternate route
                    alternateRoute = true;
                    routeLog.append(" through alternate location");
                } else {
                    routeLog.append(" directly at");
                }
            } else {
                routeLog.append(" directly at");
            }

            if (p2p != null) {
                Request request = new Request();
                request.target = p2p;
                entries.add(request);
                routeLog.append(" [TCP ").append(request.target).append("]");
                routeCount = 1;
            } else {
                routeLog.append(" [");
                for (ProxyEndpoint tcp : recipient.getLocations()) {
                    // A location is used when the recipient is locked, SMS is not wanted, the
                    // status is 1 or its timeout equals 30. So with sendSMS on and none of the
                    // other conditions true, nothing is queued and the offline error is logged.
                    if (recipient.isLocked() || !sendSMS || (status == 1) || (tcp.getTimeout() == 30)) {
                        Request request = new Request();
                        request.target = tcp;
                        entries.add(request);
                        // The first entry gets no separator, which gives a log such as [TCP a, TCP
                        // b].
                        routeLog.append(++routeCount == 1 ? "" : ", ").append("TCP ").append(request.target);
                    }
                }
                routeLog.append("]");
            }
        }

        if (routeCount > 0) {
            Log2.logInfo("Sending encrypted text message to " + recipient + routeLog);
        } else {
            Log2.logError("Can't send text message to offline " + recipient);
        }
    }

    @Override
    protected final byte[] buildPayload(@NonNull Request request) {
        Connection c = request.connection;
        ChatEntry chatEntry = recipient;
        if ((c == null) || (chatEntry == null)) {
            return null;
        }
        Key key;
        // The alternate route takes the session's key for that endpoint. The direct route uses the
        // recipient's cached location key, looking it up through findChannel and caching it on
        // first use.
        if (alternateRoute) {
            key = this.request.getSession().getKeyFor(request.target);
        } else {
            key = chatEntry.getLocation();
            if (key == null) {
                key = this.request.findChannel(chatEntry);
                chatEntry.setLocation(key);
            }
        }
        // Without a key this route sends nothing.
        if (key == null) {
            Log2.logError(new StringBuilder().append("Failed to send text message to ").append(chatEntry).append(" (").append(request.target).append(", no public key)").toString());
            return null;
        }
        return MessageEncoder.encodeWithOptions(false, payload, name, c.getKey(), c.getRemote(), true, tag, this.request.getCurrentChannelName(), null, key, keyPair, false);
    }

    @Override
    protected final Connection openConnection(Request request) {
        return createMessage(3);
    }

    @Override
    protected final void onResponse(Request request) {
        boolean ok = false;

        PacketParser packetParser = request.parser;
        // A missing packet or a non-zero packet type fails. Otherwise an empty error field means
        // success, and recipients is read from the reply either way.
        if ((packetParser == null) || (packetParser.getPacketType() != 0)) {
            error = "unrecognized content";
        } else {
            try {
                JSONObject response = new JSONObject(packetParser.getBodyString());
                error = response.optString("error", "");
                response.optLong("rid");
                recipients = response.optInt("recipients");
                if (error.length() == 0) {
                    ok = true;
                }
            } catch (Throwable t) {
                error = "can't parse";
            }
        }

        if (ok) {
            // Sent stays true once any route succeeds, because no failure path resets it, while
            // error holds the result of the last route handled.
            sent = true;
            Log2.logInfo(new StringBuilder("Sent text message to ").append(recipient).append(" (").append(request.target).append(")").toString());
        } else {
            Log2.logError("Failed to send text message to " + recipient + " (" + request.target + ", error: " + error + ")");
        }
    }

    @Override
    protected final void onReadError(Request request) {
        error = "read error";
        Log2.logError(new StringBuilder("Failed to send text message to ").append(recipient).append(" (").append(request.target).append(", read error)").toString());
        super.onReadError(request);
    }

    @Override
    protected final void onSendError(Request request) {
        error = "send error";
        Log2.logError(new StringBuilder("Failed to send text message to ").append(recipient).append(" (").append(request.target).append(", send error)").toString());
        super.onSendError(request);
    }

    @Override
    protected final int getTimeout() {
        return 5000;
    }

    public final String getError() {
        return error;
    }

    public final boolean isSent() {
        return sent;
    }

    /**
     * How many got the message, as the server's reply says.
     */
    public final int getRecipients() {
        return recipients;
    }

    private final byte[] payload;
    private final ChatUser recipient;
    private final NamedItem author;
    private boolean alternateRoute;
    private int recipients;
    private boolean sent;
    private String error;

    private final Cipher keyPair;
}
