/*
 * Builds and sends delivery receipts ("received", "viewed", "error_resend" or "error_fatal") for a
 * contact's messages, and reports each outcome through the abstract onReceiptResult. queueReceipt
 * writes the JSON receipt and adds a PendingReceipt to the inherited entries list. The overrides
 * below give each queued request a UDP connection, an encrypted and signed payload, and handling
 * for answers and errors. A receipt goes either to the contact's draft endpoint under the session
 * key, or to all of the contact's endpoints under the contact's public key.
 */
package app.chat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.channel.ChatEntry;
import app.connection.Connection;
import app.connection.MessageEncoder;
import app.connection.PacketParser;
import app.connection.UdpConnection;
import app.core2.ArrayList2;
import app.crypto.Key;
import app.history2.BaseItem;
import app.ui.ProxyEndpoint;
import app.util2.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public abstract class ReceiptTask extends SendWorker {

    /**
     * One queued receipt, holding the packet, the contact and message to report back, and its
     * endpoints, kept as the single target or, once there are two or more, in overflow.
     */
    private static final class PendingReceipt extends Request {
        public @Nullable BaseItem message;
        public @NonNull app.channel.ChatEntry contact;
        public int type;
        public @NonNull byte[] payload;
        public boolean useSessionKey;
        public ArrayList2 overflow;

        public PendingReceipt(@Nullable BaseItem message, @NonNull app.channel.ChatEntry contact,
                int type, @NonNull byte[] payload, boolean useSessionKey) {
            this.message = message;
            this.contact = contact;
            this.type = type;
            this.payload = payload;
            this.useSessionKey = useSessionKey;
        }

        /**
         * Keeps at most one of target and overflow non-null. The first entry goes to target; the
         * second moves target and itself into a new overflow list and clears target; later entries
         * append to overflow. tryConnect relies on this to choose between connect and connectList.
         */
        public final void addEntry(@NonNull ProxyEndpoint entry) {
            if (this.overflow != null) {
                this.overflow.add(entry);
                return;
            }
            if (this.target == null) {
                this.target = entry;
                return;
            }
            this.overflow = new ArrayList2();
            this.overflow.add(this.target);
            this.overflow.add(entry);
            this.target = null;
        }

        @Override
        @NonNull
        public final String toString() {
            // Text used in error logs: the one endpoint, the endpoint list, or "null".
            if (this.target != null) {
                return this.target.format(true);
            }
            if (this.overflow != null) {
                return this.overflow.toString();
            }
            return "null";
        }
    }

    /**
     * Called once per finished receipt. error is null on success; on failure it holds the server's
     * error, "read error" or "send error", or null when no parseable answer came.
     */
    protected abstract void onReceiptResult(boolean success,
            @NonNull app.channel.ChatEntry contact, @Nullable BaseItem message,
            @Nullable String error);

    public ReceiptTask(SessionManager appController) {
        super(appController);
    }

    /**
     * Queues an "error_resend" receipt for an image message.
     */
    public ReceiptTask(SessionManager appController, @NonNull app.channel.ChatEntry contact,
            @NonNull String messageId, long timestamp, boolean useSessionKey) {
        // Type 8 maps to "image" and status 4 to "error_resend" in queueReceipt; with no message
        // attached, the result callback receives a null message.
        super(appController);
        queueReceipt(null, contact, 8, 4, messageId, timestamp, useSessionKey);
    }

    /**
     * Returns false and queues nothing when entries or contact is null, when type has no name, or
     * when the contact has no usable endpoint. timestamp is in milliseconds and is sent as whole
     * seconds, so 123456 becomes "ts":123. Any status other than 2, 3 or 4 sends "received".
     */
    public final boolean queueReceipt(@Nullable BaseItem message,
            @NonNull app.channel.ChatEntry contact, int type, int status,
            @NonNull String messageId, long timestamp, boolean useSessionKey) {
        if (this.entries == null || contact == null) {
            return false;
        }
        byte[] packet = null;
        String messageType = receiptTypeName(type);
        if (messageType != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("{\"").append("command").append("\":\"")
                    .append("receipt").append("\",\"")
                    .append("for").append("\":\"").append(messageType)
                    .append("\",\"").append("to").append("\":")
                    .append(JSONObject.quote(contact.getName())).append(",\"")
                    .append("id").append("\":")
                    .append(JSONObject.quote(messageId)).append(",\"")
                    .append("ts").append("\":")
                    .append(timestamp / 1000L).append(",\"")
                    .append("status").append("\":\"");
            if (status == 2) {
                sb.append("viewed");
            } else if (status == 4) {
                sb.append("error_resend");
            } else if (status == 3) {
                sb.append("error_fatal");
            } else {
                sb.append("received");
            }
            sb.append("\"}");
            packet = StringUtils.toUtf8Bytes(sb.toString());
        }
        if (packet == null) {
            return false;
        }

        boolean queued = false;
        // The session-key path is taken only when the contact has a draft endpoint; otherwise the
        // code falls through to the public-key path with useSessionKey false.
        if (useSessionKey) {
            ProxyEndpoint draft = contact.getDraft();
            if (draft != null) {
                PendingReceipt pending = new PendingReceipt(message, contact, type, packet, true);
                pending.addEntry(draft);
                this.entries.add(pending);
                queued = true;
            }
        }
        if (queued) {
            return true;
        }
        // All endpoints go into one PendingReceipt, which tryConnect then reaches through a single
        // connectList call rather than one request per endpoint.
        ArrayList<ProxyEndpoint> endpoints = (ArrayList<ProxyEndpoint>) contact.getMessages();
        if (endpoints.isEmpty()) {
            return false;
        }
        PendingReceipt pending = new PendingReceipt(message, contact, type, packet, false);
        Iterator<ProxyEndpoint> iterator = endpoints.iterator();
        while (iterator.hasNext()) {
            pending.addEntry(iterator.next());
        }
        this.entries.add(pending);
        return true;
    }

    /**
     * Maps a message type value to the name sent in the "for" field. Any other value gives null,
     * and queueReceipt then refuses the receipt.
     */
    private static String receiptTypeName(int type) {
        if (type == 2) return "alert";
        if (type == 8) return "image";
        if (type == 1) return "audio";
        if (type == 512) return "location";
        if (type == 4096) return "text_message";
        return null;
    }

    @Override
    protected final Connection openConnection(Request request) {
        return null;
    }

    @Override
    protected final Connection tryConnect(Request request) {
        // Receipts use a UDP connection from createMessage(1); a nonzero connect status leaves the
        // request with no connection.
        UdpConnection connection = createMessage(1);
        ArrayList2 overflow = ((PendingReceipt) request).overflow;
        int status = overflow != null
                ? connection.connectList(overflow)
                : connection.connect(request.target);
        return status == 0 ? connection : null;
    }

    @Override
    protected final byte[] buildPayload(@NonNull Request request) {
        Connection connection = request.connection;
        PendingReceipt pending = (PendingReceipt) request;
        app.channel.ChatEntry contact = pending.contact;
        if (connection == null) {
            return null;
        }

        // Figure out which key to encrypt with.
        Key key = null;
        // Session-key receipts use the key the session holds for the single target. Other receipts
        // use the contact's stored key; for a user with none, the key is found through findChannel
        // and stored on the contact for later receipts.
        if (pending.useSessionKey) {
            key = this.request.getSession().getKeyFor(request.target);
        } else {
            key = contact.getLocation();
            if (key == null && contact.getKind() == ChatEntry.KIND_USER) {
                key = this.request.findChannel(contact);
                contact.setLocation(key);
            }
        }
        // With no key, the receipt type, contact and endpoints are logged and nothing is sent.
        if (key == null) {
            Log2.logError("Failed to send " + receiptTypeName(pending.type)
                    + " status to " + contact + " (" + request + ", no public key)");
            return null;
        }
        return MessageEncoder.encodeSigned(false, pending.payload, this.name,
                connection.getKey(), connection.getRemote(), this.tag,
                this.request.getCurrentChannelName(), null, key, false);
    }

    @Override
    protected final void onResponse(Request request) {
        PacketParser parser = request.parser;
        boolean success = false;
        String error = null;
        // Only packet type 0 is parsed, and success means the JSON body has an empty or missing
        // "error". A parse failure or any other packet counts as failure with a null error.
        if (parser != null && parser.getPacketType() == 0) {
            try {
                JSONObject response = new JSONObject(parser.getBodyString());
                error = response.optString("error", "");
                success = error.length() == 0;
            } catch (Throwable t) {
            }
        }
        PendingReceipt pending = (PendingReceipt) request;
        if (success) {
            onReceiptResult(true, pending.contact, pending.message, null);
        } else {
            onReceiptResult(false, pending.contact, pending.message, error);
        }
    }

    @Override
    protected final int getTimeout() {
        return 5000;
    }

    @Override
    protected final void onReadError(Request request) {
        PendingReceipt pending = (PendingReceipt) request;
        onReceiptResult(false, pending.contact, pending.message, "read error");
        super.onReadError(request);
    }

    @Override
    protected final void onSendError(Request request) {
        PendingReceipt pending = (PendingReceipt) request;
        onReceiptResult(false, pending.contact, pending.message, "send error");
        super.onSendError(request);
    }
}
