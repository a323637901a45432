/*
 * Holds one chat history entry and converts it to and from JSON. fromJson reads the same short
 * keys that toJson writes, such as st, sts, rc, tr and srv. fromJson accepts only item types 1, 2,
 * 8, 512, 4096, 8192 and 32768 and returns null for anything else or for a missing required key.
 * toJson leaves out text, hid and emergency_id when empty and level when zero, and never writes
 * media or sortTime. Ordering and timestamps are separate concerns: comparator() and compareTo
 * sort ascending by sortTime, while getTimestamp reports the deletion time when one is set.
 */
package app.messages;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.channel.BaseChannelUser;
import app.contacts.model.ChannelUser;
import app.contacts.model.Contact;
import app.contacts.model.ContactBase;
import app.contacts.model.GroupInfo;
import app.core2.ImageUtils;
import app.history2.BaseItem;
import app.core.BaseComparator;
import app.util2.DelayMillis;
import app.util2.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChatItem implements ContactBase, Comparable {
    /**
     * Created lazily on the first comparator() call and reused for every comparison after that.
     */
    private static BaseComparator cachedComparator;
    private String channelUser;
    /**
     * Returned by getContact(); copy() shares it by reference, and it is never written to JSON.
     */
    @Nullable
    private Contact media;
    private String text;
    private int type;
    private final String name;
    private String fullName;
    private String id;
    /**
     * A deleteTime above zero replaces time in getTimestamp(); zero or a negative value means no
     * deletion time.
     */
    private long time, deleteTime;
    private boolean incoming;
    private int itemType;
    private String hid;
    @Nullable
    private ChannelUser author;
    private String subchannel;
    private long statusTime;
    private int status, recipientCount, readCount;
    private String sessionId;
    private String[] servers;
    /**
     * Starts at 0 in the constructor; fromJson overwrites it only when a "tr" key is present.
     */
    private int readState;
    /**
     * Only the comparator reads this, and it is independent of time; fromJson never sets it and
     * toJson never writes it, so it is lost on a JSON round trip and callers must set it again.
     */
    private long sortTime;
    private String source;
    private long ttsMillis;
    private double latitude;
    private double longitude;
    private double accuracy;
    private int level;
    private String emergencyId;
    private boolean emergencyStart;
    private BaseItem.ConnectionState emergencyEndReason;

    /**
     * Sets the core identity fields; every other field keeps its Java default (0, false or null)
     * until a setter runs.
     */
    public ChatItem(int itemType, String id, long time, boolean incoming, String text, int type, String name, String fullName, String hid) {
        this.itemType = itemType;
        this.id = id;
        this.time = time;
        this.incoming = incoming;
        this.text = text;
        this.type = type;
        this.name = name;
        this.fullName = fullName;
        this.hid = hid;
        readState = 0;
    }

    /**
     * Returns null for null input, for an unsupported itemType, or when id, time or incoming is
     * absent or has the wrong type, because getString, getLong and getBoolean throw a
     * JSONException that is caught below.
     */
    public static ChatItem fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        try {
            // A missing itemType counts as 1, which the switch accepts.
            int itemType = json.optInt("itemType", 1);

            // check type
            switch (itemType) {
                case 1:
                case 2:
                case 8:
                case 512:
                case 4096:
                case 8192:
                case 32768:
                    break;
                default:
                    return null;
            }

            String id = json.getString("id");
            long time = json.getLong("time");
            boolean incoming = json.getBoolean("incoming");
            String text = json.optString("text");
            int type = json.optInt("type", -1);
            String name = json.optString("name");
            String fullName = json.optString("full_name");
            String hid = json.optString("hid");

            ChatItem item = new ChatItem(itemType, id, time, incoming, text, type, name, fullName, hid);
            item.setDeleteTime(json.optLong("dtime"));
            // Builds the author from its name and cross-link details; setAuthor then keeps that
            // user's owner.
            item.setAuthor(BaseChannelUser.createUserWithDetails(json.optString("author"),
                    json.optString("author_full_name"),
                    json.optString("crosslink_id"),
                    json.optString("crosslink_company"),
                    json.optString("crosslink_sender")));
            // Unlike the other optional strings, these two fall back to null, so an absent key
            // restores the null that toJson dropped.
            item.setSubchannel(json.optString("subchannel", null));
            item.setChannelUser(json.optString("channel_user", null));

            // Missing st and sts read as 0; for types 512 and 4096 a zero status time makes
            // isAvailable() false.
            int status = json.optInt("st");
            long statusTime = json.optLong("sts");
            item.setStatus(status, statusTime);

            // tr may be stored as a number or a boolean; optInt gives -1 for a boolean, which is
            // then read as true → 1 and false → 0, so "tr": true gives 1 and "tr": 2 keeps 2.
            if (json.has("tr")) {
                int readState = json.optInt("tr", -1);
                if (readState == -1) {
                    readState = json.optBoolean("tr") ? 1 : 0;
                }

                item.readState = readState;
            }

            item.setRecipientCount(json.optInt("rcp"));
            item.setReadCount(json.optInt("rc"));

            String[] servers = JsonUtils.toStringArray(json.opt("srv"), JsonUtils.READ_SINGLE);
            String sessionId = json.optString("sid");
            // Server list and session id are stored together, matching the srv and sid pair that
            // toJson writes.
            item.setServersAndSession(servers, sessionId);

            item.setSource(json.optString("src"));
            item.setTtsMillis(json.optLong("tts"));
            item.setLevel(json.optInt("level"));
            item.setLatitude(json.optDouble("lat", 0));
            item.setLongitude(json.optDouble("lon", 0));
            item.setAccuracy(json.optDouble("acc", 0));
            item.setEmergencyId(json.optString("emergency_id"));
            item.setEmergencyStart(json.optBoolean("emergency_start"));

            // Only code 1 maps to DISCONNECT; any other value, including the 0 given for an absent
            // key, leaves the reason null.
            int code = json.optInt("emergency_end_reason");
            item.setEmergencyEndReason(code == 1 ? BaseItem.ConnectionState.DISCONNECT : null);

            return item;
        } catch (JSONException ex) {
            return null;
        }
    }

    /**
     * Orders ChatItems by sortTime and DelayMillis values by get(), ascending; null and objects of
     * any other type count as 0.
     */
    public static BaseComparator comparator() {
        if (cachedComparator == null) {
            cachedComparator = new BaseComparator() {
                @Override
                public final int compare(Object e1, Object e2) {
                    long t1, t2 = 0;
                    if (e1 != null) {
                        if (e1 instanceof ChatItem) {
                            t1 = sortTimeOf((ChatItem) e1);
                        } else if (e1 instanceof DelayMillis) {
                            t1 = ((DelayMillis) e1).get();
                        } else {
                            t1 = 0;
                        }
                    } else {
                        t1 = 0;
                    }

                    if (e2 != null) {
                        if (e2 instanceof ChatItem) {
                            t2 = sortTimeOf((ChatItem) e2);
                        } else if (e2 instanceof DelayMillis) {
                            t2 = ((DelayMillis) e2).get();
                        }
                    }

                    // Example: an item with sortTime 500 compared with a DelayMillis of 300 gives
                    // a positive result, so the item sorts after it.
                    return Long.compare(t1, t2);
                }
            };
        }

        return cachedComparator;
    }

    /**
     * Accessor used by the comparator's anonymous class to read the private sortTime.
     */
    static long sortTimeOf(ChatItem item) {
        return item.sortTime;
    }

    /**
     * The deletion time wins when positive: time 1000 with dtime 0 gives 1000, and with dtime 2500
     * gives 2500.
     */
    @Override
    public final long getTimestamp() {
        return deleteTime <= 0 ? time : deleteTime;
    }

    /**
     * Delegates to the shared comparator, so items are ordered by sortTime; the cast requires
     * another to be a ChatItem or null, and null counts as time 0.
     */
    @Override
    public final int compareTo(@Nullable Object another) {
        return comparator().compare(this, (ChatItem) another);
    }

    /**
     * Duplicates the item field by field; media and the servers array are shared by reference, not
     * cloned.
     */
    public final ChatItem copy() {
        ChatItem copy = new ChatItem(itemType, id, time, incoming, text, type, name, fullName, hid);
        copy.setDeleteTime(deleteTime);
        copy.setSortTime(sortTime);
        copy.setMedia(media);
        // Assigned directly because setAuthor would replace the value with its getOwner() result a
        // second time.
        copy.author = author;
        copy.setSubchannel(subchannel);
        copy.setChannelUser(channelUser);
        copy.setStatus(status, statusTime);
        copy.setServersAndSession(servers, sessionId);
        copy.setReadState(readState);
        copy.setRecipientCount(recipientCount);
        copy.setReadCount(readCount);
        copy.setSource(source);
        copy.setTtsMillis(ttsMillis);
        copy.setLevel(level);
        copy.setLatitude(latitude);
        copy.setLongitude(longitude);
        copy.setAccuracy(accuracy);

        copy.setEmergencyId(emergencyId);
        copy.setEmergencyStart(emergencyStart);
        copy.setEmergencyEndReason(emergencyEndReason);
        return copy;
    }

    /**
     * Writes the fields under the same short keys fromJson reads; sortTime and media are not
     * included.
     */
    @Override
    @NonNull
    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("itemType", itemType);
            json.put("id", id);
            json.put("time", time);
            json.put("dtime", deleteTime);
            json.put("incoming", incoming);
            // Text, hid and emergency_id are written only when not empty, and level only when
            // non-zero; fromJson treats their absence as empty or 0.
            if (!ImageUtils.isEmpty(text)) {
                json.put("text", text);
            }

            if (level != 0) {
                json.put("level", level);
            }

            json.put("type", type);
            json.put("name", name);
            json.put("full_name", fullName);

            // Author keys are written only when there is an author, and the three crosslink keys
            // only when that author has a profile; fromJson rebuilds the author from these same
            // keys.
            if (author != null) {
                json.put("author", author.getName());
                json.put("author_full_name", author.getNick());

                GroupInfo profile = author.getProfile();
                if (profile != null) {
                    json.put("crosslink_id", profile.getId());
                    json.put("crosslink_company", profile.getNick());
                    json.put("crosslink_sender", author.getTitle());
                }
            }

            // org.json drops a key whose value is null, so a null subchannel or channel user
            // leaves no key in the output.
            json.put("subchannel", subchannel);
            json.put("channel_user", channelUser);
            if (!ImageUtils.isEmpty(hid)) {
                json.put("hid", hid);
            }

            json.put("st", status);
            json.put("sts", statusTime);
            json.put("rc", readCount);

            // One server is stored as a plain string and several as an array, so {"a"} gives
            // "srv":"a" and {"a","b"} gives ["a","b"]; a null array writes no srv key.
            if (servers != null) {
                if (servers.length == 1) {
                    json.put("srv", servers[0]);
                } else {
                    JSONArray jsonServers = new JSONArray();
                    for (String server : servers) {
                        jsonServers.put(server);
                    }

                    json.put("srv", jsonServers);
                }
            }

            json.put("sid", sessionId);
            json.put("tr", readState);
            json.put("rcp", recipientCount);
            json.put("src", source);
            json.put("tts", ttsMillis);

            json.put("lat", latitude);
            json.put("lon", longitude);
            json.put("acc", accuracy);

            if (!ImageUtils.isEmpty(emergencyId)) {
                json.put("emergency_id", emergencyId);
            }

            json.put("emergency_start", emergencyStart);

            // The reason is written only when it is non-null, as the code returned by
            // ConnectionState.codeOf.
            if (emergencyEndReason != null) {
                json.put("emergency_end_reason", BaseItem.ConnectionState.codeOf(emergencyEndReason));
            }

            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    @NonNull
    public final String toString() {
        // Type 0 labels the item as a user; any other type labels it as a channel.
        return name + (type == 0 ? " user" : " channel");
    }

    @Nullable
    public final ChannelUser getAuthor() {
        return author;
    }

    public final void setEmergencyEndReason(BaseItem.ConnectionState emergencyEndReason) {
        this.emergencyEndReason = emergencyEndReason;
    }

    @Nullable
    public final BaseItem.ConnectionState getEmergencyEndReason() {
        return emergencyEndReason;
    }

    public final String getEmergencyId() {
        return emergencyId;
    }

    public final String getChannelUser() {
        return channelUser;
    }

    public final String getId() {
        return id;
    }

    public final int getItemType() {
        return itemType;
    }

    public final int getReadState() {
        return readState;
    }

    /**
     * The stored "tr" value: 1 once the item's media is transferred.
     */
    public final int getTransferState() {
        return readState;
    }

    /**
     * The stored "rc" count, which the image rows read as RemoteMedia's transfer limit
     * (Integer.MAX_VALUE: failed for good).
     */
    public final int getTransferResult() {
        return readCount;
    }

    public final long getSortTime() {
        return sortTime;
    }

    public final int getStatus() {
        return status;
    }

    public final String getFullName() {
        return fullName;
    }

    public final int getType() {
        return type;
    }

    public final double getAccuracy() {
        return accuracy;
    }

    public final int getLevel() {
        return level;
    }

    public final String getName() {
        return name;
    }

    public final double getLongitude() {
        return longitude;
    }

    public final double getLatitude() {
        return latitude;
    }

    public final String getHid() {
        return hid;
    }

    public final long getTime() {
        return time;
    }

    public final boolean hasEmergencyId() {
        return !ImageUtils.isEmpty(emergencyId);
    }

    public final boolean isEmergencyStart() {
        return emergencyStart;
    }

    public final String getText() {
        return text;
    }

    /**
     * The rule depends on itemType. Type 1 needs an outgoing item with non-zero status, and type 2
     * needs a status time, no author and level 0. Type 8 is always available, 512 needs a status
     * time, and 4096 needs a status time and no author. Every other type, including 8192 and
     * 32768, is unavailable; for example, an incoming type-1 item returns false whatever its
     * status.
     */
    public final boolean isAvailable() {
        switch (itemType) {
            case 1:
                return !incoming && status != 0;
            case 2:
                return statusTime != 0L && author == null && level == 0;
            case 8:
                return true;
            case 512:
                return statusTime != 0L;
            case 4096:
                return statusTime != 0L && author == null;
            default:
                return false;
        }
    }

    public final void setEmergencyId(String emergencyId) {
        this.emergencyId = emergencyId;
    }

    public final void setEmergencyStart(boolean emergencyStart) {
        this.emergencyStart = emergencyStart;
    }

    public final void setSubchannel(String subchannel) {
        this.subchannel = subchannel;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    public final void setChannelUser(String channelUser) {
        this.channelUser = channelUser;
    }

    public final void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    public final void setSortTime(long sortTime) {
        this.sortTime = sortTime;
    }

    public final void setSource(String source) {
        this.source = source;
    }

    @Override
    @Nullable
    public final Contact getContact() {
        return media;
    }

    public final void setMedia(Contact media) {
        this.media = media;
    }

    public final void setHid(String hid) {
        this.hid = hid;
    }

    public final void setLevel(int level) {
        this.level = level;
    }

    public final void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public final void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public final void setRecipientCount(int recipientCount) {
        this.recipientCount = recipientCount;
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final void setReadCount(int readCount) {
        this.readCount = readCount;
    }

    public final void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public final void setFullName(@Nullable String fullName) {
        this.fullName = fullName;
    }

    public final void setTime(long time) {
        this.time = time;
    }

    public final void setType(int type) {
        this.type = type;
    }

    public final void setDeleteTime(long deleteTime) {
        this.deleteTime = deleteTime;
    }

    public final void setTtsMillis(long ttsMillis) {
        this.ttsMillis = ttsMillis;
    }

    public final void setReadState(int readState) {
        this.readState = readState;
    }

    public final String getSubchannel() {
        return subchannel;
    }

    public final String[] getServers() {
        return servers;
    }

    public final String getSessionId() {
        return sessionId;
    }

    public final void setServersAndSession(String[] servers, String sessionId) {
        this.servers = servers;
        this.sessionId = sessionId;
    }

    /**
     * Status and its time are always set as a pair, and isAvailable reads statusTime for several
     * item types.
     */
    public final void setStatus(int status, long statusTime) {
        this.status = status;
        this.statusTime = statusTime;
    }

    public final String getSource() {
        return source;
    }

    public final int getReadCount() {
        return readCount;
    }

    /**
     * Null clears the author; otherwise the user's owner is stored in place of the user itself.
     */
    public final void setAuthor(ChannelUser author) {
        this.author = author != null ? author.getOwner() : null;
    }

    public final boolean isIncoming() {
        return incoming;
    }

    public final int getRecipientCount() {
        return recipientCount;
    }

    public final long getTtsMillis() {
        return ttsMillis;
    }
}
