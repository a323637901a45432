/*
 * Sends one location snapshot as an update_location command over a message connection and keeps
 * the first failure as a readable error. buildPayload serializes the location together with the
 * session store's round-trip time. It encodes the result unsigned when the session uses TLS and
 * signed with the session key otherwise. onResponse treats a type-0 packet whose JSON carries no
 * error text as success. Every other outcome, like connect, read or send failures, goes through
 * setError, which marks the worker closing.
 */
package app.chat;

import androidx.annotation.NonNull;

import app.connection.Connection;
import app.connection.MessageEncoder;
import app.connection.PacketParser;
import app.crypto.Key;
import app.location2.Location2;
import app.util2.StringUtils;

import org.json.JSONObject;

public final class LocationUpdateRequest extends SendWorker {
    public LocationUpdateRequest(SessionManager sessionManager, @NonNull Location2 location2) {
        super(sessionManager);
        this.location = location2;
        this.entries.add(new Request());
    }

	@Override
	protected final Connection openConnection(Request request) {
		return createMessage(0);
	}

	/**
	 * Only the first message is kept: if JSON building fails, error becomes "json gen error", and
	 * the "no conn" call that follows leaves it unchanged while setting closing again.
	 */
	private void setError(String err) {
		closing = true;
		if (error == null) {
			error = err;
		}
	}

	@Override
	protected final byte[] buildPayload(@NonNull Request request) {
		byte[] data = null;
		try {
			JSONObject cmd = new JSONObject();
			cmd.put("command", "update_location");
			JSONObject jsonLocation = new JSONObject();
			jsonLocation.put("latitude", location.getLatitude());
			jsonLocation.put("longitude", location.getLongitude());
			jsonLocation.put("accuracy", location.getAccuracy());
			jsonLocation.put("altitude", location.getAltitude());
			jsonLocation.put("speed", location.getSpeed());
			jsonLocation.put("heading", location.getHeading());
			jsonLocation.put("chargingStatus", location.getChargingStatus());
			jsonLocation.put("batteryLevel", location.getBatteryLevel());
			jsonLocation.put("signalStrength", location.getSignalStrength());
			jsonLocation.put("createTime", location.getCreateTime());
			// The round-trip time comes from the session store, not from the location object.
			jsonLocation.put("rtt", this.request.getSessionStore().getRtt());
			jsonLocation.put("options", location.getOptions());
			jsonLocation.put("platform", 2);
			cmd.put("location", jsonLocation);
			data = StringUtils.toUtf8Bytes(cmd.toString());
		} catch (Throwable ex) {
			setError("json gen error");
		}

		Connection conn = request.connection;
		// A null data left by a JSON failure takes the same branch as a missing connection.
		if (conn != null && data != null) {
			if (this.request.getSession().isUseTls()) {
				return MessageEncoder.encodeUnsigned(false, data, name, conn.getKey(), conn.getRemote(), tag, null, null, false);
			}
			else {
				Key key = this.request.getSession().getSession();
				if (key == null) {
					setError("no key");
				}
				else {
					return MessageEncoder.encodeSigned(false, data, name, conn.getKey(), conn.getRemote(), tag, null, null, key, false);
				}
			}
		} else {
            setError("no conn");
        }
		return null;
	}

	@Override
	protected final void onResponse(Request request) {
        PacketParser parser = request.parser;
        // Only packet type 0 is parsed; a non-empty error field fails the request, and an empty
        // one leaves error null.
        if (parser != null && parser.getPacketType() == 0) {
            try {
                String str = new JSONObject(parser.getBodyString()).optString("error", "");
                if (str.length() != 0) {
					closing = true;
                    setError(str);
                }
            } catch (Throwable th) {
				closing = true;
				setError(th.getClass().getName() + "; " + th.getMessage());
            }
        } else {
			setError("bad response");
		}
	}

    @Override
	protected final void onReadError(Request request) {
        // Base handling runs before the error is recorded.
        super.onReadError(request);
		setError("read error");
	}

    @Override
    protected final void onSendError(Request request) {
        super.onSendError(request);
		setError("send error");
    }

	@Override
	protected final int getTimeout() {
		return 10000;
	}

	@Override
	protected final void onConnectError(Request request) {
		setError("can't connect");
	}

	/**
	 * Null unless a failure was recorded.
	 */
	public final String getError() {
		return error;
	}

	@NonNull
	public final Location2 getLocation() {
		return location;
	}


	@NonNull
	private final Location2 location;

	private String error;
}
