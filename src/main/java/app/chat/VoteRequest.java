/*
 * Sends one vote (like, unlike or remove) on an item id to every endpoint of a channel and records
 * the tallies returned. The constructor builds the UTF-8 JSON payload once and queues a request
 * for each non-null endpoint. buildPayload signs that same payload for each connection with the
 * channel's public key. onResponse parses the like, unlike and votes counts, and the error
 * handlers store a short error text. The getters expose the last parsed counts, and isSent becomes
 * true after any successful reply.
 */
package app.chat;

import androidx.annotation.NonNull;

import app.channel.Channel2;
import app.channel.ChatEntry;
import app.connection.Connection;
import app.connection.MessageEncoder;
import app.connection.PacketParser;
import app.core2.ImageUtils;
import app.crypto.Key;
import app.ui.ProxyEndpoint;
import app.util2.StringUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public final class VoteRequest extends SendWorker {
    private final Channel2 target;
    private byte[] payload;
    private int likes;
    private int unlikes;
    private int votes;
    private String error;
    private boolean sent;

    public VoteRequest(SessionManager controller, Channel2 channel, String vid, int action) {
        super(controller);
        this.target = channel;
        // A null channel or an empty vid queues no requests and leaves payload null.
        if (channel != null && !ImageUtils.isEmpty(vid)) {
            StringBuilder buf = new StringBuilder();
            buf.append("{");

            buf.append("\"").append("command").append("\":");
            buf.append("\"").append("vote").append("\",");

            buf.append("\"").append("vid").append("\":");
            buf.append(JSONObject.quote(vid));

            buf.append(",");

            buf.append("\"").append("action").append("\":");
            buf.append("\"");

            String s = "";
            // Only the sign of action matters: 0 gives remove, 1 gives like and -1 gives unlike.
            if (action == 0) {
                s = "remove";
            } else if (action > 0) {
                s = "like";
            } else {
                s = "unlike";
            }
            buf.append(s);
            buf.append("\"");
            buf.append("}");

            s = buf.toString();
            this.payload = StringUtils.toUtf8Bytes(s);
            ArrayList<ProxyEndpoint> endpoints = channel.getEndpoints();
            for (ProxyEndpoint endpoint : endpoints) {
                if (endpoint != null) {
                    Request r = new Request();
                    r.target = endpoint;
                    entries.add(r);
                }
            }
        }
    }

    @Override
    protected final byte[] buildPayload(@NonNull Request request) {
        Connection cn = request.connection;
        ChatEntry channel = target;
        if (cn != null && channel != null) {
            Key publicKey = channel.getLocation();
            // Only a user-kind entry without a location has one looked up through findChannel; it
            // is then stored with setLocation so later requests read it from getLocation.
            if (publicKey == null && channel.getKind() == ChatEntry.KIND_USER) {
                publicKey = this.request.findChannel(channel);
                channel.setLocation(publicKey);
            }
            // Without a public key the request gets no payload and the failure is only logged.
            if (publicKey != null) {
                String key = cn.getKey();
                String id = cn.getRemote();
                String chan = this.request.getCurrentChannelName();
                return MessageEncoder.encodeSigned(false, payload, name, key, id, tag, chan, null, publicKey, false);
            } else {
                Log2.logInfo("Failed to send a vote to " + target + " (" + request.target + ", no public key)");
            }
        }
        return null;
    }

    @Override
    protected final void onResponse(Request request) {
        boolean success = false;
        PacketParser parser = request.parser;
        // Every outcome overwrites error, so after a success it holds the empty string taken from
        // the reply.
        if (parser != null && parser.getPacketType() == 0) {
            try {
                JSONObject o = new JSONObject(parser.getBodyString());
                error = o.optString("error", "");
                if (error.length() == 0) {
                    // Missing count fields read as 0 through optInt.
                    likes = o.optInt("like");
                    unlikes = o.optInt("unlike");
                    votes = o.optInt("votes");
                    success = true;
                }
            } catch (Throwable err) {
                error = "can't parse";
            }
        } else {
            error = "unrecognized content";
        }
        // sent is not cleared here, so a later failure from another endpoint leaves it true.
        if (success) {
            sent = true;
            Log2.logInfo("Sent image review to " + target + " (" + request.target + ")");
        } else {
            Log2.logInfo("Failed to send image review to " + target + " (" + request.target + ", error: "+ error + ")");
        }
    }

    @Override
    protected final void onReadError(Request request) {
        // The error text is stored before the superclass handler runs.
        error = "read error";
        Log2.logInfo("Failed to send a vote to " + target + " (" + request.target + ", read error)");
        super.onReadError(request);
    }

    @Override
    protected final void onSendError(Request request) {
        error = "send error";
        Log2.logInfo("Failed to send a vote to " + target + " (" + request.target + ", send error)");
        super.onSendError(request);
    }

    @Override
    protected final int getTimeout() {
        return 5000;
    }

    @Override
    protected final Connection openConnection(Request request) {
        // The connection comes from createMessage(1), not from a new TcpConnection as in
        // FindNearestRequest.
        return createMessage(1);
    }

    public final int getUnlikes() {
        return unlikes;
    }

    /**
     * The counts stay 0 until a successful reply has been parsed.
     */
    public final int getLikes() {
        return likes;
    }

    public final int getVotes() {
        return votes;
    }

    public final boolean isSent() {
        return sent;
    }
}
