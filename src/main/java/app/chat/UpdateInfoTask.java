/*
 * Sends a signed update_info command with the account's email and phone to the session's proxy
 * endpoint and records whether it failed. The constructor queues one request when the session has
 * an endpoint. buildPayload builds a fresh body with a timestamp and auth value and signs it. Any
 * failure in onResponse or the error hooks sets closing, and isSuccessful reports its negation.
 */
package app.chat;

import androidx.annotation.NonNull;

import app.account.Account2;
import app.connection.Connection;
import app.connection.MessageEncoder;
import app.connection.PacketParser;
import app.connection.TcpConnection;
import app.core.ServerClock;
import app.core2.ImageUtils;
import app.crypto.Key;
import app.ui.ProxyEndpoint;
import app.util2.StringUtils;

import org.json.JSONObject;

public final class UpdateInfoTask extends SendWorker {

    public UpdateInfoTask(SessionManager owner, String email, String phone) {
        super(owner);
        this.email = email;
        // This constructor always leaves paypal null, so the paypal keys never appear in bodies it
        // sends.
        paypal = null;
        paypalType = 0;
        this.phone = phone;
        accountId = ((Account2)owner.getCurrentUser()).getServerUrl();
        ProxyEndpoint pep = owner.getSession().getEndpoint();
        if (pep != null) {
            entries.add(new Request(new ProxyEndpoint(pep)));
        }
    }

    public static byte[] buildUpdateInfoBody(String email, String paypal, int paypalType, String phone, String accountId) {
        // Device time in milliseconds is cut to whole seconds, so 12345678 becomes "12345". The
        // same string feeds the auth value and the ts field.
        String ts = Long.toString(ServerClock.getDeviceTime() / 1000);
        // The input is accountId, email, phone and ts joined without separators, with null as
        // empty. So "u", null, "5" and "9" give "u59".
        String authHash = StringUtils.encodeString(new StringBuilder(accountId).
            append(email != null ? email : "").
            append(phone != null ? phone : "").
            append(ts).
            toString());
        StringBuffer b = new StringBuffer();
        b.append("{\"").append("command").append("\":\"").append("update_info").append("\",\"");
        b.append("email").append("\":").append(JSONObject.quote(email != null ? email : "")).append(",\"");
        // The paypal and paypal_type keys are written only for a non-null paypal. Email and phone
        // are always present, as empty strings when null.
        if (paypal != null) {
            b.append("paypal");
            b.append("\":").append(JSONObject.quote(paypal)).append(",\"");
            b.append("paypal_type");
            b.append("\":").append(Integer.toString(paypalType)).append(",\"");
        }
        b.append("phone");
        b.append("\":").append(JSONObject.quote(phone != null ? phone : "")).append(",\"");
        b.append("ts");
        b.append("\":").append(ts).append(",\"");
        b.append("auth");
        b.append("\":").append(JSONObject.quote(authHash));
        b.append("}");
        return StringUtils.toUtf8Bytes(b.toString());
    }

    @Override
    protected final byte[] buildPayload(@NonNull Request request) {
        Connection c = request.connection;
        if (c == null) {
            return null;
        }

        byte[] body = buildUpdateInfoBody(email, paypal, paypalType, phone, accountId);
        // An enabled target is signed without the session key. Otherwise the session key is
        // required, and without it this request sends nothing.
        boolean joined = request.target.isEnabled();
        byte[] packet;
        if (joined) {
            packet = MessageEncoder.encodeSigned(true, body, name, c.getKey(), c.getRemote(), tag, null, null, null, false);
        } else {
            Key lps = this.request.getSession().getSession();
            if (lps == null) {
                Log2.logError("Can't update private info (public key is unknown)");
                return null;
            }
            packet = MessageEncoder.encodeSigned(true, body, name, c.getKey(), c.getRemote(), tag, null, null, lps, false);
        }
        return packet;
    }

    @Override
    protected final Connection openConnection(Request request) {
        return new TcpConnection();
    }

    @Override
    protected final void onResponse(Request request) {
        String err;

        // Recognized response
        PacketParser parser = request.parser;
        if ((parser == null) || (parser.getPacketType() != 0)) {
            err = "invalid response";
        } else {
            // Parse response
            try {
                JSONObject r = new JSONObject(parser.getBodyString());
                err = r.optString("error", "");
            } catch (Throwable ex) {
                // A parse failure turns into the error text, so it also counts as a failure below.
                err = ex.getClass().getName() + "; " + ex.getMessage();
            }
        }

        // Any non-empty error sets closing, which isSuccessful reports as failure; completed is
        // set in both cases.
        if (!ImageUtils.isEmpty(err)) {
            Log2.logError("Failed to update info (" + err + ")");
            closing = true;
        }

        completed = true;
    }

    @Override
    protected final void onReadError(Request request) {
        // Transport failures also set closing before the superclass handles them, so isSuccessful
        // returns false.
        closing = true;
        super.onReadError(request);
    }

    @Override
    protected final void onSendError(Request request) {
        closing = true;
        super.onSendError(request);
    }

    @Override
    protected final int getTimeout() {
        return 5000;
    }

    public final boolean isSuccessful() {
        return !closing;
    }

    private final String email;
    private final String paypal;
    private final int paypalType;
    private final String phone;
    private final String accountId;
}
