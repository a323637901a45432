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

/**
 * An admin's review of a channel image: approves or declines item vid on every endpoint of the
 * channel, as VoteRequest does for votes. The listener hears whether the review was taken.
 */
public final class ImageReviewTask extends SendWorker {

    /**
     * Told once the review ends: onApproveResult when the server took it, onDeclineResult when it
     * failed. approved is the review that was asked for.
     */
    public interface ImageReviewListener {
        void onApproveResult(String mediaId, boolean approved);

        void onDeclineResult(String mediaId, boolean approved);
    }

    private final Channel2 target;
    private byte[] payload;
    private String error;
    private boolean sent;

    public ImageReviewTask(SessionManager controller, Channel2 channel, String vid, boolean approved) {
        super(controller);
        this.target = channel;
        if (channel != null && !ImageUtils.isEmpty(vid)) {
            String s = "{\"command\":\"image_review\",\"vid\":" + JSONObject.quote(vid)
                    + ",\"approved\":" + approved + "}";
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
            if (publicKey == null && channel.getKind() == ChatEntry.KIND_USER) {
                publicKey = this.request.findChannel(channel);
                channel.setLocation(publicKey);
            }
            if (publicKey != null) {
                return MessageEncoder.encodeSigned(false, payload, name, cn.getKey(), cn.getRemote(), tag,
                        this.request.getCurrentChannelName(), null, publicKey, false);
            }
            Log2.logInfo("Failed to send image review to " + target + " (" + request.target + ", no public key)");
        }
        return null;
    }

    @Override
    protected final void onResponse(Request request) {
        PacketParser parser = request.parser;
        if (parser != null && parser.getPacketType() == 0) {
            try {
                error = new JSONObject(parser.getBodyString()).optString("error", "");
            } catch (Throwable err) {
                error = "can't parse";
            }
        } else {
            error = "unrecognized content";
        }
        if (error.length() == 0) {
            sent = true;
            Log2.logInfo("Sent image review to " + target + " (" + request.target + ")");
        } else {
            Log2.logInfo("Failed to send image review to " + target + " (" + request.target + ", error: " + error + ")");
        }
    }

    @Override
    protected final void onReadError(Request request) {
        error = "read error";
        super.onReadError(request);
    }

    @Override
    protected final void onSendError(Request request) {
        error = "send error";
        super.onSendError(request);
    }

    @Override
    protected final int getTimeout() {
        return 5000;
    }

    @Override
    protected final Connection openConnection(Request request) {
        return createMessage(1);
    }

    public final boolean isSent() {
        return sent;
    }
}
