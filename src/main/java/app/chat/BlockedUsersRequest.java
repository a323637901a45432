/*
 * Asks a channel's server for per-user details about a set of names and keeps the reply as a
 * name-sorted list of BlockedUser rows. The constructor queues one request aimed at a copy of the
 * session's endpoint. The SendWorker base then opens the TcpConnection from openConnection, sends
 * what buildPayload returns, and calls onResponse or an error hook. buildPayload signs the JSON
 * body from buildRequestBody and adds the session key when the target is not enabled. onResponse
 * fills blockedUsers, which getBlockedUser then searches by name; until a usable reply arrives the
 * list is null and every lookup returns null.
 */
package app.chat;

import androidx.annotation.NonNull;

import app.channel.BaseChannelUser;
import app.connection.Connection;
import app.connection.MessageEncoder;
import app.connection.PacketParser;
import app.connection.TcpConnection;
import app.contacts.model.RoleFlag;
import app.core.BaseComparator;
import app.core2.ArrayList2;
import app.core2.ImageUtils;
import app.crypto.Key;
import app.ui.ProxyEndpoint;
import app.util2.ListUtils;
import app.util2.SortedObjectList;
import app.util2.StringUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BlockedUsersRequest extends SendWorker {

    private final String channelName;
    /**
     * Stays null until onResponse sees a reply with a users array. After that it holds the parsed
     * rows in name order.
     */
    private ArrayList2 blockedUsers;
    /**
     * Names to ask about, built from the path given to the constructor. Only its non-empty String
     * elements reach the request body.
     */
    private final ArrayList2 userCache;

    public BlockedUsersRequest(SessionManager service, String channelName, String path) {
        super(service);
        this.channelName = channelName;
        this.userCache = new ArrayList2(path);
        // With no session endpoint, no request entry is added.
        ProxyEndpoint ep = this.request.getSession().getEndpoint();
        if (ep != null) {
            this.entries.add(new SendWorker.Request(new ProxyEndpoint(ep)));
        }
    }

    @Override
    final protected byte[] buildPayload(@NonNull SendWorker.Request entry) {
        Connection connection = entry.connection;
        if (connection != null) {
            // An enabled target is signed without a session key. Otherwise a session key must be
            // present, or no payload is built.
            if (entry.target.isEnabled()) {
                return MessageEncoder.encodeSigned(
                    true, buildRequestBody(this.channelName, this.userCache), this.name, connection.getKey(), connection.getRemote(), this.tag, null, null, null, false);
            } else {
                Key sessionKey = this.request.getSession().getSession();
                if (sessionKey != null) {
                    return MessageEncoder.encodeSigned(
                        true, buildRequestBody(this.channelName, this.userCache), this.name, connection.getKey(), connection.getRemote(), this.tag, null, null, sessionKey, false);
                }
                // Reached when there is no session key to encrypt with, so null is returned.
                Log2.logError("Can\'t get channel admin user details (can\'t encrypt data)");
                return null;
            }
        }
        Log2.logError("Can\'t get channel admin user details (can\'t create connection)");
        return null;
    }

    /**
     * Builds the body by hand. For example, channel "room" and names ["a", "", "b"] give
     * {"command":"channel_user_details","name":"room","username":["a","b"]}. nextIndex counts the
     * names already written, so a comma goes only between them, and skipped entries leave no stray
     * comma.
     */
    private static byte[] buildRequestBody(String channelName, SortedObjectList userCache) {
        StringBuffer request = new StringBuffer();
        request.append("{\"");
        request.append("command");
        request.append("\":\"");
        request.append("channel_user_details");
        request.append("\",\"");
        request.append("name");
        request.append("\":");
        // quote adds the surrounding quotes and escapes special characters, so channel and user
        // names may hold any characters.
        request.append(JSONObject.quote(channelName));
        request.append(",\"");
        request.append("username");
        request.append("\":[");
        if (userCache != null) {
            int nextIndex = 0;
            ArrayList users = (ArrayList) userCache;
            for (int i = 0; i < users.size(); i++) {
                Object userOrFile = users.get(i);
                if (userOrFile instanceof String) {
                    String userName = (String) userOrFile;
                    if (userName.length() > 0) {
                        if (nextIndex > 0) {
                            request.append(",");
                        }
                        request.append(JSONObject.quote(userName));
                        nextIndex++;
                    }
                }
            }
        }
        request.append("]}");
        return StringUtils.toUtf8Bytes(request.toString());
    }

    @Override
    protected final int getTimeout() {
        // Five seconds, far shorter than the twenty used by FindChannelRequest.
        return 5 * 1000;
    }

    @Override
    protected final Connection openConnection(SendWorker.Request entry) {
        return new TcpConnection();
    }

    @Override
    protected final void onSendError(SendWorker.Request connection) {
        super.onSendError(connection);
        this.closing = true;
    }

    @Override
    protected final void onReadError(SendWorker.Request connection) {
        this.closing = true;
        super.onReadError(connection);
    }

    @Override
    protected final void onResponse(SendWorker.Request connection) {
        // Set first, before any check, so the request counts as completed even when the reply is
        // missing or bad.
        this.completed = true;
        PacketParser packet = connection.parser;
        String error = null;
        // Only packet type 0 is parsed. For any other type, or with no parser, error stays null
        // and the failure is logged below.
        if (packet != null && packet.getPacketType() == 0) {
            try {
                JSONObject obj = new JSONObject(packet.getBodyString());
                // An absent error field reads as "", which counts as success.
                error = obj.optString("error", "");
                if (error.length() == 0) {
                    JSONArray usersList = obj.optJSONArray("users");
                    if (usersList != null) {
                        this.blockedUsers = new ArrayList2();
                        for (int i = 0; i < usersList.length(); i++) {
                            JSONObject position = usersList.optJSONObject(i);
                            String userName;
                            BlockedUser entry;
                            // Rows that are not objects, or whose "n" is empty, are skipped. A
                            // missing or negative "r" becomes role 0, and a missing "b" becomes
                            // false.
                            if (position != null && !ImageUtils.isEmpty(userName = position.optString("n"))) {
                                int role = position.optInt("r", -1);
                                entry = new BlockedUser(
                                    userName,
                                    role < 0 ? 0 : role,
                                    position.optBoolean("b", false));
                            } else {
                                entry = null;
                            }
                            if (entry != null) {
                                // Insertion follows the same name comparator that getBlockedUser
                                // searches with, so the sorted lookup stays valid.
                                ListUtils.addUniqueSorted(BlockedUser.getNameComparator(), this.blockedUsers, entry);
                            }
                        }
                    } else {
                        error = "invalid response";
                    }
                }
            } catch (Throwable e) {
                // Any parse failure, including a body that is not JSON or has a non-array users
                // field, only sets this text.
                error = "can\'t parse response";
            }
        }
        // Logs when no reply was parsed (error still null) or when an error text was set; an empty
        // error means success.
        if (error == null || error.length() > 0) {
            Log2.logError(
                "Failed to get blocked users for " + this.channelName + " (" + error + ")");
        }
    }

    /**
     * One user row ("n", "r", "b" of the reply). The name is stored lower-cased, roleBits combines
     * RoleFlag masks and blocked is "b".
     */
    public static final class BlockedUser {

        /**
         * Created on first use by getNameComparator and then shared by every row.
         */
        private static BaseComparator nameComparator;
        private final String username;
        private int roleBits;
        private boolean blocked;

        public BlockedUser(String name, int roleBits, boolean blocked) {
            // Stored lower-cased, so the comparator can match names without regard to case.
            this.username = ImageUtils.toLowerCaseChars(name);
            this.roleBits = roleBits;
            this.blocked = blocked;
        }

        static String nameOf(BlockedUser u) {
            return u.username;
        }

        // Compares users and plain names by their lower-case name
        static BaseComparator getNameComparator() {
            if (nameComparator != null) {
                return nameComparator;
            }
            nameComparator = new BaseComparator() {
                @Override
                public final int compare(Object obj, Object obj2) {
                    // Each side may be a BlockedUser or a raw String key, which is how
                    // getBlockedUser searches by plain name. Null or other types compare as "".
                    // For example, a row for "bob" against the String "Bob" lower-cases the String
                    // and returns 0.
                    String string = "";
                    String str = string;
                    if (obj != null) {
                        if (obj instanceof BlockedUser) {
                            str = BlockedUser.nameOf((BlockedUser) obj);
                            if (str == null) {
                                str = string;
                            }
                        } else if (obj instanceof String) {
                            str = ImageUtils.toLowerCaseChars((String) obj);
                        }
                    }
                    if (obj2 != null) {
                        if (obj2 instanceof BlockedUser) {
                            String nameOf = BlockedUser.nameOf((BlockedUser) obj2);
                            if (nameOf == null) {
                                nameOf = string;
                            }
                            string = nameOf;
                        } else if (obj2 instanceof String) {
                            string = ImageUtils.toLowerCaseChars((String) obj2);
                        }
                    }
                    return str.compareTo(string);
                }
            };
            return nameComparator;
        }

        public final void setOwner(boolean isOwner) {
            int roleBits = this.roleBits;
            RoleFlag owner = RoleFlag.ROLE_OWNER;
            // m ^ -1 equals ~m, so only the owner bit is cleared and the other role bits stay.
            // Same pattern in setGagged and setTrusted.
            this.roleBits = !isOwner ? roleBits & (owner.getMask() ^ -1) : roleBits | owner.getMask();
        }

        // Granting admin drops moderator; revoking clears admin
        public final void setAdmin(boolean isAdministrator) {
            // cleared starts as the admin flag and switches to moderator only when granting, so
            // the single mask-clear line below serves both cases.
            RoleFlag cleared = RoleFlag.ROLE_ADMIN;
            int i2;
            if (isAdministrator) {
                i2 = this.roleBits | RoleFlag.ROLE_ADMIN.getMask();
                cleared = RoleFlag.ROLE_MODER;
            } else {
                i2 = this.roleBits;
            }
            this.roleBits = i2 & ~cleared.getMask();
        }

        // Granting moderator drops admin; revoking clears moderator
        public final void setModerator(boolean isModerator) {
            // Mirrors setAdmin: the flag to clear switches to admin only when granting.
            RoleFlag cleared = RoleFlag.ROLE_MODER;
            int i;
            if (isModerator) {
                i = this.roleBits | RoleFlag.ROLE_MODER.getMask();
                cleared = RoleFlag.ROLE_ADMIN;
            } else {
                i = this.roleBits;
            }
            this.roleBits = i & ~cleared.getMask();
        }

        public final void setBlocked(boolean blocked) {
            this.blocked = blocked;
        }

        public final void setGagged(boolean isMuted) {
            int i = this.roleBits;
            RoleFlag muted = RoleFlag.ROLE_MUTED;
            this.roleBits = isMuted ? i | muted.getMask() : i & (muted.getMask() ^ -1);
        }

        public final boolean isAdmin() {
            // Owner, admin and moderator tests go through BaseChannelUser with the combined bits.
            // Gagged and trusted test their own mask directly.
            return BaseChannelUser.isAdminRole(this.roleBits);
        }

        public final void setTrusted(boolean isTrusted) {
            int i = this.roleBits;
            RoleFlag trust = RoleFlag.ROLE_TRUST;
            this.roleBits = isTrusted ? i | trust.getMask() : i & (trust.getMask() ^ -1);
        }

        public final boolean isBlocked() {
            return this.blocked;
        }

        public final boolean isGagged() {
            return (this.roleBits & RoleFlag.ROLE_MUTED.getMask()) != 0;
        }

        public final boolean isModerator() {
            return BaseChannelUser.isModeratorRole(this.roleBits);
        }

        public final boolean isOwner() {
            return BaseChannelUser.isOwnerRole(this.roleBits);
        }

        public final boolean isTrusted() {
            return (this.roleBits & RoleFlag.ROLE_TRUST.getMask()) != 0;
        }
    }

    public final BlockedUser getBlockedUser(String userName) {
        // Returns null for a null name, before any reply was parsed, or when no row matches. The
        // comparator lower-cases the String key, so the lookup ignores case.
        if (userName != null && this.blockedUsers != null) {
            return (BlockedUser) ListUtils.findSorted(BlockedUser.getNameComparator(), this.blockedUsers, userName);
        }
        return null;
    }
}
