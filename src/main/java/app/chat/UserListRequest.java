/*
 * Fetches one page of blocked, trusted, muted or channel-alert-subscriber users and parses the
 * reply into UserListEntry objects plus a total count. The list type picks the command, the
 * transport, the response keys and how entries are decoded. Type 6 uses a message connection; the
 * other types use a TCP connection through the session's proxy endpoint. After the worker
 * finishes, callers read isComplete, getError, getUsers and getTotalCount. complete becomes true
 * only when a reply was fully parsed.
 */
package app.chat;

import androidx.annotation.NonNull;

import app.connection.Connection;
import app.connection.MessageEncoder;
import app.connection.PacketParser;
import app.connection.TcpConnection;
import app.core.ServerClock;
import app.core2.ArrayList2;
import app.core2.ImageUtils;
import app.crypto.Key;
import app.ui.ProxyEndpoint;
import app.util2.SortedObjectList;
import app.util2.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UserListRequest extends SendWorker {

	/**
	 * Holds one decoded user; fields the reply does not supply stay 0 or null.
	 */
	public static final class UserListEntry {
		public UserListEntry(String name) {
			this.name = name;
		}

		UserListEntry(String name, String status, long lastSeen, long time, int level, int rank) {
			this.name = name;
			this.status = status;
			this.lastSeen = lastSeen;
			this.time = time;
			this.level = level;
			this.rank = rank;
		}

        /**
         * Accepts a JSONObject or a plain String and returns null for anything else or for an
         * empty name. For type 6, "l" and "r" become level and rank. For the other types, "m" is
         * the status, and "t" and "r" are seconds turned into milliseconds, so "r":90 gives a time
         * of 90000. A plain string gives a name-only entry.
         */
        static UserListEntry parse(Object obj, int listType) {
            if (obj == null) {
                return null;
            }
            if (obj instanceof JSONObject) {
                JSONObject jSONObject = (JSONObject) obj;
                String strOptString = jSONObject.optString("n");
                if (ImageUtils.isEmpty(strOptString)) {
                    return null;
                }
                if (listType == 6) {
                    return new UserListEntry(strOptString, null, 0L, 0L, jSONObject.optInt("l"), jSONObject.optInt("r"));
                }
                return new UserListEntry(strOptString, jSONObject.optString("m"), jSONObject.optLong("t") * 1000, jSONObject.optLong("r") * 1000, 0, 0);
            }
            if (!(obj instanceof String)) {
                return null;
            }
            String str = (String) obj;
            if (ImageUtils.isEmpty(str)) {
                return null;
            }
            return new UserListEntry(str, null, 0L, 0L, 0, 0);
        }

		public final int getLevel() {
			return level;
		}

		public final String getName() {
			return name;
		}

		public final String getStatus() {
			return status;
		}

		public final long getTime() {
			return time;
		}

		public final int getRank() {
			return rank;
		}

		public final void setRank(int rank) {
			this.rank = rank;
		}

		public final long getLastSeen() {
			return lastSeen;
		}

		private final String name;
		private String status;
		private long lastSeen;
		private long time;
		private int level;
		private int rank;
	}

    public UserListRequest(SessionManager sessionManager, int listType, String fromName, int offset, String filter) {
        super(sessionManager);
        this.listType = listType;
        this.targetName = fromName;
        this.offset = offset;
        this.limit = 50;
        this.filter = filter;
        // Type 6 adds a default request; other types add a request only when the session has a
        // proxy endpoint, so without one no request is queued at all.
        if (listType == 6) {
            entries.add(new Request());
        } else {
            ProxyEndpoint proxy = this.request.getSession().getEndpoint();
            if (proxy != null) {
                entries.add(new Request(new ProxyEndpoint(proxy)));
            }
        }
    }

    @Override
    protected final Connection openConnection(Request request) {
        return this.listType == 6 ? this.createMessage(0) : new TcpConnection();
    }

    private static byte[] buildQuery(int listType, String targetName, int offset, int limit, String filter) {
        String command;
        // The JSON is assembled by hand: the name and filter go through JSONObject.quote, the
        // command comes from a fixed table, and an unknown type leaves the command empty.
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("{\"");
        stringBuffer.append("command");
        stringBuffer.append("\":\"");
        switch (listType) {
            case 1:
                command = "get_blocked_ex";
                break;
            case 2:
                command = "get_trusted_ex";
                break;
            case 5:
                command = "get_muted_ex";
                break;
            case 6:
                command = "get_channel_alert_subscribers";
                break;
            default:
                command = "";
                break;
        }
        stringBuffer.append(command);
        stringBuffer.append("\",\"");
        stringBuffer.append("name");
        stringBuffer.append("\":");
        stringBuffer.append(JSONObject.quote(targetName));
        // Offset and limit are written only when positive; for example type 1, name "bob", offset
        // 0, limit 50 and no filter give {"command":"get_blocked_ex","name":"bob","limit":50}.
        if (offset > 0) {
            stringBuffer.append(",\"");
            stringBuffer.append("offset");
            stringBuffer.append("\":");
            stringBuffer.append(offset);
        }
        if (limit > 0) {
            stringBuffer.append(",\"");
            stringBuffer.append("limit");
            stringBuffer.append("\":");
            stringBuffer.append(limit);
        }
        // A non-empty filter also adds "f":1 next to it.
        if (!ImageUtils.isEmpty(filter)) {
            stringBuffer.append(",\"");
            stringBuffer.append("filter");
            stringBuffer.append("\":");
            stringBuffer.append(JSONObject.quote(filter));
            stringBuffer.append(",\"");
            stringBuffer.append("f");
            stringBuffer.append("\":1");
        }
        stringBuffer.append("}");
        return StringUtils.toUtf8Bytes(stringBuffer.toString());
    }

    @Override
    protected final byte[] buildPayload(@NonNull Request request) {
        Connection conn = request.connection;
        if (conn != null) {
            // Type 6 passes false as the encoder's first argument and is unsigned under TLS and
            // signed with the session key otherwise. Other types pass true and are signed with no
            // key when the target is enabled, or with the session key otherwise.
            if (this.listType == 6) {
                if (this.request.getSession().isUseTls()) {
                    return MessageEncoder.encodeUnsigned(false, buildQuery(this.listType, this.targetName, this.offset, this.limit, this.filter), this.name, conn.getKey(), conn.getRemote(), this.tag, null, null, true);
                }
                Key key = this.request.getSession().getSession();
                if (key == null) {
                    error = "public key is unknown";
                } else {
                    return MessageEncoder.encodeSigned(false, buildQuery(this.listType, this.targetName, this.offset, this.limit, this.filter), this.name, conn.getKey(), conn.getRemote(), this.tag, null, null, key, true);
                }
            } else {
                if (request.target.isEnabled()) {
                    return MessageEncoder.encodeSigned(true, buildQuery(this.listType, this.targetName, this.offset, this.limit, this.filter), this.name, conn.getKey(), conn.getRemote(), this.tag, null, null, null, true);
                }
                Key loc = this.request.getSession().getSession();
                if (loc == null) {
                    this.error = "public key is unknown";
                } else {
                    return MessageEncoder.encodeSigned(true, buildQuery(this.listType, this.targetName, this.offset, this.limit, this.filter), this.name, conn.getKey(), conn.getRemote(), this.tag, null, null, loc, true);
                }
            }
        } else {
            error = "can't connect";
        }
        // Each null return leaves error set, and this fallback applies when no more specific
        // message was recorded.
        if (error == null) {
            error = "unknown error";
        }
        return null;
    }

    @Override
    protected final int getTimeout() {
        return 5000;
    }

	@Override
	protected final void onResponse(Request request) {
		// completed is set before any parsing, so an error reply or a parse failure still ends the
		// request; isComplete, not completed, tells whether data arrived.
		completed = true;

		PacketParser parser = request.parser;
        // A missing or non-type-0 packet returns with no error, and complete stays false.
        if (parser == null || parser.getPacketType() != 0) { 
            return;
        }
		try {
			JSONObject response = new JSONObject(parser.getBodyString());
			String str = response.optString("error", "");
			if (str.length() != 0) {
				error = str;
				return;
			}
			// Each type reads its count and array from different keys; a missing count stays -1,
			// and either that or a missing array makes the reply invalid.
			this.totalCount = -1;
			JSONArray jSONArray = null;
			int i = this.listType;
			if (i != 1) {
				if (i != 2) {
					if (i != 5) {
						if (i == 6) {
							this.totalCount = response.optInt("total", -1);
							jSONArray = response.optJSONArray("users");
						}
					} else {
						this.totalCount = response.optInt("users_muted", -1);
						jSONArray = response.optJSONArray("muted");
					}
				} else {
					this.totalCount = response.optInt("trusted_users", -1);
					jSONArray = response.optJSONArray("trusted");
				}
			} else {
				this.totalCount = response.optInt("users_blocked", -1);
				jSONArray = response.optJSONArray("blocked");
			}
			if (this.totalCount < 0 || jSONArray == null) {
				error = "invalid response";
				return;
			}
			// Entries are compared against device time from the server clock; entries with time 0,
			// which every type-6 and plain-string entry has, are always kept.
			long j = ServerClock.getDeviceTime();
			this.users = new ArrayList2();
            for (int i2 = 0; i2 < jSONArray.length(); i2++) {
                UserListEntry entry = UserListEntry.parse(jSONArray.opt(i2), this.listType);
                if (entry != null) {
                    long time = entry.getTime();
                    // Entries whose time has already passed are left out of the list and the total
                    if (time >= 1L && time < j) {
                        this.totalCount--;
                    } else {
                        this.users.add(entry);
                    }
                }
            }
            this.complete = true;
            // The total never ends below the number of kept entries: a total of 10 with 12
            // entries, one of them expired, drops to 9 while 11 are kept, so the total becomes 11.
            if (this.users.size() > this.totalCount) {
                this.totalCount = this.users.size();
            }
		} catch (Throwable th) {
			// Any throw, including from malformed JSON, leaves complete false, and users may
			// already be partly filled.
			this.error = "can't parse response";
		}
	}

    private boolean complete;
	@Override
	protected final void onReadError(Request request) {
		error = "read error";
        closing = true;
        super.onReadError(request);
	}

    @Override
    protected final void onSendError(Request request) {
        super.onSendError(request);
		error = "send error";
		closing = true;
    } 
    
    private int totalCount;
	/**
	 * Returns 0 until a reply has been parsed far enough to create the list.
	 */
	public final int getCount() {
		return users != null ? users.size() : 0;
	}

    private final String filter;
    private final int limit;
    private final int offset;
    private ArrayList2 users;

    public final String getError() {
        return error;
    }
    private String error;

    public final int getTotalCount() {
        return totalCount;
    }

    public final boolean isComplete() {
        return complete;
    }

    public final SortedObjectList getUsers() {
        return users;
    }
    private final String targetName;

    private final int listType;
}
