/*
 * Reports the current user's status to the server as a status_update JSON command and waits for
 * the answer. The constructor captures the profile timestamp and creation time and queues one
 * Request with a null target. buildPayload then encodes the body built by buildBody, and
 * onResponse, onReadReady and the error hooks either set completed or record an error and mark the
 * worker closing. getError returns the last recorded error text.
 */
package app.chat;

import androidx.annotation.Nullable;
import androidx.annotation.NonNull;

import app.avatar.StoredItem;
import app.codec.CodecSet;
import app.connection.Connection;
import app.connection.MessageEncoder;
import app.connection.PacketParser;
import app.core2.AppState;
import app.core2.ImageUtils;
import app.crypto.Key;
import app.messaging.MessagingContext;
import app.status.StatusField;
import app.util2.StringUtils;

import org.json.JSONObject;

/**
 * 向服务器报告当前用户状态更新，并等待结果
 */
public final class StatusUpdateCommand extends SendWorker {
    public StatusUpdateCommand(SessionManager controller, int status,
                               String message, @Nullable String hostGm,
                               @Nullable MessagingContext hostDomain) {
        super(controller);

        this.status = status;
        this.message = message;
        language = hostGm;
        roster = hostDomain;

        // Profile times are read only once here, so a later profile change is not reflected in
        // this command's body.
        StoredItem photo = controller.getCurrentUser().getProfile();
        profileTs = photo.getTimestamp();
        ti = photo.getCreatedAt();

        Request r = new Request();
        r.target = null;
        entries.add(r);
    }

    @Nullable
    private final MessagingContext roster;

    private byte[] buildBody(int status, String statusMessage, String imagePhoto) {
        StringBuilder sb = new StringBuilder();
        sb.append("{\"");
        sb.append("command");
        sb.append("\":\"");
        sb.append("status_update");
        sb.append("\"");
        // status_message is normalized and JSON-quoted; the public key field is added only when a
        // non-empty value is given.
        sb.append(",\"").append("status_message").append("\":").append(JSONObject.quote(StatusKey.normalizeName(statusMessage)));
        if ((imagePhoto != null) && (imagePhoto.length() > 0))
            sb.append(",\"").append("public_key").append("\":\"").append(imagePhoto).append("\"");

        sb.append(",\"").append("status").append("\":\"");
        String statusText;
        // Status codes map as 0 offline, 1 standby, 3 busy, 4 away and 5 headphones; any other
        // value, 2 included, is sent as online.
        switch (status) {
            case 0:
                statusText = "offline";
                break;
            case 1:
                statusText = "standby";
                break;
            case 3:
                statusText = "busy";
                break;
            case 4:
                statusText = "away";
                break;
            case 5:
                statusText = "headphones";
                break;
            default:
                statusText = "online";
                break;
        }
        sb.append(statusText);
        sb.append("\"");
        if (roster != null) {
            // Each status field of the messaging context is added as a string member, with name
            // and value written between quotes as given.
            for (StatusField hd : roster.getStatusFields()) {
                sb.append(",\"");
                sb.append(hd.getName());
                sb.append("\":\"");
                sb.append(hd.getValue());
                sb.append("\"");
            }
        }

        sb.append(",\"").append("cr").append("\":").append(this.request.getUnreadCount());
        if (!ImageUtils.isEmpty(language))
            sb.append(",\"").append("language").append("\":\"").append(language).append("\"");
        sb.append(",\"").append("did").append("\":\"").append(this.request.getDeviceId()).append("\"");
        // profile_ts is sent only above 1 and ti only above 0, so a profile_ts of 0 or 1 and a ti
        // of 0 are left out.
        if (profileTs > 1)
            sb.append(",\"").append("profile_ts").append("\":").append(profileTs);
        if (ti > 0)
            sb.append(",\"").append("ti").append("\":").append(ti);

        sb.append(",\"").append("platform").append("\":[");
        // The platform array holds userAgent and appName when each is non-empty, with a comma only
        // when both are present, giving ["ua","app"], ["app"] or [].
        if ((MessageEncoder.userAgent != null) && (MessageEncoder.userAgent.length() > 0))
            sb.append("\"").append(MessageEncoder.userAgent).append("\"");
        if ((MessageEncoder.appName != null) && (MessageEncoder.appName.length() > 0)) {
            if ((MessageEncoder.userAgent != null) && (MessageEncoder.userAgent.length() > 0))
                sb.append(",");
            sb.append("\"").append(MessageEncoder.appName).append("\"");
        }
        sb.append("]");

        sb.append(",\"").append("v").append("\":").append(Sessions.getProtocolVersion());

        sb.append(",\"").append("f").append("\":").append(AppServices.getClientState().getFlags().getValue());
        long df = 0;
        // Bit 512 of df is set exactly when image entry is not allowed, and images carries the
        // same setting as a boolean.
        if (!AppState.getConfig().allowImageMessageEntry().getValue())
            df |= 512;
        sb.append(",\"").append("df").append("\":").append(df);
        sb.append(",\"").append("images").append("\":").append(AppState.getConfig().allowImageMessageEntry().getValue());

        sb.append(",\"").append("codec").append("\":[");
        int n = 0;
        CodecSet codecs = Crypto.getCodecs();
        int all = codecs.getMask();
        int flag = 1;
        // flag walks 1, 2, 4 and so on; after 1<<31 the shift yields 0, so all 32 bits are tested.
        // A mask of 5 lists the names of bits 1 and 4, skipping any empty names.
        while (flag != 0) {
            if ((all & flag) != 0) {
                // 获取编解码器名称
                String c = codecs.getName(flag);
                if ((c != null) && (c.length() > 0)) {
                    if (n > 0)
                        sb.append(",");
                    sb.append("\"").append(c).append("\"");
                    ++n;
                }
            }

            flag <<= 1;
        }

        sb.append("]}");
        return StringUtils.toUtf8Bytes(sb.toString());
    }

    private final int status;
    private final String message;
    @Nullable
    private final String language;
    private final long profileTs;

    private String error;
    private final long ti;

    private void setError(String value) {
        error = value;
        closing = true;
    }

    @Override
    protected final byte[] buildPayload(@NonNull Request request) {
        Connection c = request.connection;
        if (c == null)
            return null;

        // With TLS the body is sent unsigned. Otherwise the session key signs it, and without that
        // key no payload is built.
        if (this.request.getSession().isUseTls()) {
            // The public_key value is the algorithm name of the key pair's key.
            String userPublicKey = SessionManager.getOrCreateKeyPair().getKey().getAlgorithm();
            return MessageEncoder
                    .encodeUnsigned(false, buildBody(status, message, userPublicKey),
                            name, c.getKey(), c.getRemote(), tag, null, null, false);
        }

        Key key = this.request.getSession().getSession();
        if (key != null) {
            String userPublicKey = SessionManager.getOrCreateKeyPair().getKey().getAlgorithm();
            return MessageEncoder
                    .encodeSigned(false, buildBody(status, message, userPublicKey),
                            name, c.getKey(), c.getRemote(), tag, null, null, key, false);
        }
        return null;
    }

    @Override
    protected final int getTimeout() {
        if (this.request.isSignedIn()) {
            int count = this.request.getContactList().getCount();
            // The timeout grows by 50 ms per contact with a 5000 ms floor: 80 contacts give 5000
            // ms, while 300 give 15000 ms and a log line.
            int ms = Math.max(5000, 50 * count);
            if (ms > 5000)
                Log2.logInfo("Extending status update timeout to " + ms + " ms");
            return ms;
        }
        return 5000;
    }

    @Override
    protected final void onResponse(Request request) {
        PacketParser parser = request.parser;
        if ((parser != null) && (parser.getPacketType() == 0)) {
            try {
                JSONObject jo = new JSONObject(parser.getBodyString());
                String err = jo.optString("error", "");
                if (err.length() == 0)
                    completed = true;
                else
                    setError(err);
            } catch (Throwable ex) {
                // A body that is not valid JSON stores the exception message followed by a
                // semicolon.
                setError(ex.getMessage() + "; ");
            }
        } else
            setError("unknown response");
    }

    @Override
    protected final void onReadError(Request request) {
        // The error is recorded before the base class handles the failure.
        setError("read error, " + request.errorText);
        super.onReadError(request);
    }

    @Override
    protected final void onSendError(Request request) {
        setError("send error, " + request.errorText);
        super.onSendError(request);
    }

    @Override
    protected final Connection openConnection(Request request) {
        return createMessage(0);
    }

    @Override
    protected final void onReadReady(Request request) {
        // A read-ready signal on its own counts as completion, without any body being checked.
        completed = true;
    }

    public final String getError() {
        return error;
    }

    public final long getProfileTs() {
        return profileTs;
    }
}
