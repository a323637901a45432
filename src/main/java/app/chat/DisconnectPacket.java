/*
 * Sends an "end_message" command for one message id to a contact. It either goes directly to one
 * endpoint, or goes through a list of relay endpoints with up to two TCP requests each. The JSON
 * body is built once in a constructor, and buildPayload encodes it per connection with the
 * contact's key, the channel name and the cipher options. Two results are tracked across attempts:
 * disconnected, set by the first success, and lostPackets, set by any "lost packets" error. For a
 * contact that is not frozen, readiness to read counts as success; otherwise only a response with
 * an empty error does.
 */
package app.chat;

import androidx.annotation.NonNull;

import app.connection.Connection;
import app.connection.MessageEncoder;
import app.connection.PacketParser;
import app.connection.RelayServer;
import app.contacts.model.Contact;
import app.core2.ImageUtils;
import app.crypto.Cipher;
import app.crypto.Key;
import app.ui.ProxyEndpoint;
import app.util2.StringUtils;

import java.util.List;

import org.json.JSONObject;

public final class DisconnectPacket extends SendWorker {

    public DisconnectPacket(SessionManager owner, Contact contact, int packetId, ProxyEndpoint proxyAddress, boolean isTlsAddress, int packetLength, Cipher cipher) {
        super(owner);

        // Fields are set before the null check, so with a null contact no request is queued and
        // nothing is sent.
        messageId = packetId;
        size = packetLength;
        target = contact;
        sendOptions = cipher;
        if (target == null) {
            return;
        }

        payload = buildBody();
        connectedDirect = !target.isFrozen();
        Request request = new TcpRequest(proxyAddress, isTlsAddress);
        entries.add(request);
        // direct makes openConnection choose socket mode 2 or 3 from the request flag instead of
        // mode 1.
        direct = true;
        Log2.logInfo("Sending disconnect [" + messageId + "] to " + target + " directly at (" + entries + ")");
    }

    /**
     * Relay variant: size is never assigned here, so the body carries "size":0.
     */
    public DisconnectPacket(SessionManager owner, Contact contact, int packetId, List<ProxyEndpoint> addresses, Cipher cipher) {
        super(owner);
        messageId = packetId;
        target = contact;
        sendOptions = cipher;
        if (target == null || addresses == null) {
            return;
        }

        payload = buildBody();
        connectedDirect = !target.isFrozen();
        for (ProxyEndpoint address : addresses) {
            // For each address, a request with the flag false is added unless the relay server is
            // TCP-only, and one with the flag true when the address timeout exceeds 10. For
            // example, two addresses with timeouts 20 and 5 on a server that is not TCP-only give
            // three requests.
            if (!RelayServer.getInstance().isTcpOnly()) {
                Request request = new TcpRequest(address, false);
                entries.add(request);
            }

            if (address.getTimeout() > 10) {
                Request request = new TcpRequest(address, true);
                entries.add(request);
            }
        }
        Log2.logInfo("Sending disconnect [" + messageId + "] to " + target + " at (" + entries + ")");
    }

    public final boolean getLostPackets() {
        return lostPackets;
    }

    public final boolean isDisconnected() {
        return disconnected;
    }

    @Override
    protected final Connection openConnection(Request request) {
        // Mode 1 for relay sends, mode 3 for a direct request whose flag is true, and mode 2 for a
        // direct one whose flag is false.
        int socketMode = 1;
        if (direct) {
            if (((TcpRequest) request).useTcp) {
                socketMode = 3;
            } else {
                socketMode = 2;
            }
        }
        return createMessage(socketMode);
    }

    @Override
    protected final byte[] buildPayload(@NonNull Request request) {
        Connection connection = request.connection;
        if (connection == null) {
            return null;
        }

        Key encryptionKey;
        // A locked contact gets no key, so the packet is encoded with a null key.
        if (!target.isLocked()) {
            encryptionKey = target.getLocation();
        } else {
            encryptionKey = null;
        }
        String channel = this.request.getCurrentChannelName();
        byte[] packet = MessageEncoder.encodeWithOptions(false, payload, name, connection.getKey(), connection.getRemote(), true, tag, channel, null, encryptionKey, sendOptions, false);
        return packet;
    }

    @Override
    protected final void onResponse(Request request) {
        String error = null;
        PacketParser parser = request.parser;
        // The error text is derived as follows: a null or non-type-0 parser gives "unknown error",
        // unparsable JSON gives "invalid json", and otherwise the "error" field is used,
        // defaulting to empty.
        if (parser != null && parser.getPacketType() == 0) {
            try {
                JSONObject body = new JSONObject(parser.getBodyString());
                error = body.optString("error", "");
            } catch (Throwable ignored) {
                error = "invalid json";
            }
        } else {
            error = "unknown error";
        }

        if (ImageUtils.isEmpty(error)) {
            // A success is logged here only for frozen contacts, because for the others
            // onReadReady has already logged it and set disconnected.
            if (!connectedDirect && !disconnected) {
                String targetDesc = request.describe();
                String msg = "Sent disconnect [" + messageId + "] to " + target + " at " + targetDesc;
                Log2.logInfo(msg);
            }
            disconnected = true;
        } else {
            // Once set, lostPackets stays true across later attempts; the match ignores case.
            lostPackets = lostPackets || error.equalsIgnoreCase("lost packets");
            // Failures are logged only until some attempt has succeeded.
            if (!disconnected) {
                String targetDesc = request.describe();
                String msg = "Failed to send disconnect [" + messageId + "] to " + target + " at " + targetDesc + " (" + error + ")";
                Log2.logError(msg);
            }
        }
    }

    @Override
    protected final void onReadError(Request request) {
        if (!disconnected) {
            String targetDesc = request.describe();
            String msg = "Failed to send disconnect [" + messageId + "] to " + target + " at " + targetDesc + " (read error)";
            Log2.logError(msg);
        }
        super.onReadError(request);
    }

    @Override
    protected final void onReadReady(Request request) {
        // For a contact that is not frozen, the first time a connection becomes readable counts as
        // delivery and is logged once.
        if (!connectedDirect || disconnected) {
            return;
        }

        String targetDesc = request.describe();
        String msg = "Sent disconnect [" + messageId + "] to " + target + " at " + targetDesc;
        Log2.logInfo(msg);
        disconnected = true;
    }

    @Override
    protected final void onSendError(Request request) {
        // Unlike read errors, send errors are logged even after a success.
        String targetDesc = request.describe();
        String msg = "Failed to send disconnect [" + messageId + "] to " + target + " at " + targetDesc + " (send error)";
        Log2.logError(msg);
        super.onSendError(request);
    }

    private final Contact target;
    private final int messageId;
    private final Cipher sendOptions;
    private byte[] payload;
    private int size;
    private boolean connectedDirect;
    private boolean direct;
    private boolean lostPackets;
    private boolean disconnected;

    /**
     * Example: id 7, name "bob", size 120 gives
     * {"command":"end_message","message_id":"7","to":"bob","size":120}. The id is written as a
     * JSON string and the size as a number. JSONObject.quote escapes the name.
     */
    private byte[] buildBody() {
        StringBuffer jsonBuilder = new StringBuffer();
        jsonBuilder.append("{");
        jsonBuilder.append("\"");
        jsonBuilder.append("command");
        jsonBuilder.append("\":\"");
        jsonBuilder.append("end_message");
        jsonBuilder.append("\",\"");
        jsonBuilder.append("message_id");
        jsonBuilder.append("\":\"");
        jsonBuilder.append(messageId);
        jsonBuilder.append("\",\"");
        jsonBuilder.append("to");
        jsonBuilder.append("\":");
        jsonBuilder.append(JSONObject.quote(target.getName()));
        jsonBuilder.append(",\"");
        jsonBuilder.append("size");
        jsonBuilder.append("\":");
        jsonBuilder.append(size);
        jsonBuilder.append("}");
        String json = jsonBuilder.toString();
        return StringUtils.toUtf8Bytes(json);
    }

    @Override
    protected final int getTimeout() {
        return 5000;
    }
}
