/*
 * Records an invitation to a named channel, with an optional password hash and a timestamp.
 * invitedIn picks the JSON key for the other user: "invitedby" when true, "userinvited" when
 * false. fromJson and toJson pick that key the same way, so a record read with a given flag is
 * written back under the same key. The pinned flag is exposed through the request's dirty
 * accessors. Two lazily cached comparators sort by channel name, or by inviter and then name, and
 * also accept lookup keys in place of objects.
 */
package app.channel;

import app.core.BaseComparator;
import app.core2.ImageUtils;
import app.request.SortableRequest;
import app.util2.JsonUtils;
import app.util2.SortedObjectList;
import app.util2.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class InvitedChannel extends SortableRequest {
    private static BaseComparator nameAndInviterComparator;
    private static BaseComparator nameComparator;
    private String channelName;
    private String invitedBy;
    private boolean invitedIn;
    private boolean pinned;
    private String passwordHash;

    public InvitedChannel(String channelName, String passwordHash, String invitedBy, long timestamp, boolean invitedIn) {
        super(4, timestamp);
        this.channelName = channelName;
        this.passwordHash = passwordHash;
        this.invitedBy = invitedBy;
        this.invitedIn = invitedIn;
    }

    public static InvitedChannel fromJson(JSONObject json, boolean invitedIn) {
        if (json == null) {
            return null;
        }
        // optString without a default yields "" for missing keys, so an absent password hash is
        // stored as "".
        String name = json.optString("channelname");
        String hash = json.optString("passwordhash");
        String inviter = json.optString(invitedIn ? "invitedby" : "userinvited");
        // "ts" is stored as read, with no seconds conversion, and isExpired compares it directly
        // with currentTimeMillis; a missing value gives 0.
        long time = json.optLong("ts");
        // A record is kept only when both the channel name and the other user's name are
        // non-empty.
        if (!ImageUtils.isEmpty(name) && !ImageUtils.isEmpty(inviter)) {
            return new InvitedChannel(name, hash, inviter, time, invitedIn);
        }
        return null;
    }

    // Compares by inviter first, then by channel name.
    public static BaseComparator getNameAndInviterComparator() {
        BaseComparator baseComparator = nameAndInviterComparator;
        if (baseComparator == null) {
            BaseComparator comparator = new BaseComparator() {
                @Override
                public final int compare(Object obj, Object other) {
                    String inviter = "";
                    String name = "";
                    if (obj != null) {
                        if (obj instanceof InvitedChannel) {
                            InvitedChannel invitedChannel = (InvitedChannel) obj;
                            String invitedBy = invitedChannel.getInvitedBy();
                            if (invitedBy != null) {
                                inviter = invitedBy;
                            }
                            String channelName = invitedChannel.getChannelName();
                            if (channelName != null) {
                                name = channelName;
                            }
                        } else if (obj instanceof String) {
                            inviter = (String) obj;
                        } else if (obj instanceof String[]) {
                            String[] parts = (String[]) obj;
                            inviter = parts[0];
                            name = parts[1];
                        }
                    }
                    String otherInviter = "";
                    String otherName = "";
                    if (other != null) {
                        if (other instanceof InvitedChannel) {
                            InvitedChannel otherChannel = (InvitedChannel) other;
                            String otherInvitedBy = otherChannel.getInvitedBy();
                            if (otherInvitedBy != null) {
                                otherInviter = otherInvitedBy;
                            }
                            String otherChannelName = otherChannel.getChannelName();
                            if (otherChannelName != null) {
                                otherName = otherChannelName;
                            }
                        } else if (other instanceof String) {
                            otherInviter = (String) other;
                        } else if (other instanceof String[]) {
                            String[] otherParts = (String[]) other;
                            otherInviter = otherParts[0];
                            otherName = otherParts[1];
                        }
                    }
                    // The channel name is compared only when the inviters are equal.
                    int compareCharSequences = StringUtils.compareCharSequences(inviter, otherInviter);
                    if (compareCharSequences != 0) {
                        return compareCharSequences;
                    }
                    return StringUtils.compareCharSequences(name, otherName);
                }
            };
            baseComparator = comparator;
            nameAndInviterComparator = comparator;
        }
        return baseComparator;
    }

    public static BaseComparator getNameComparator() {
        BaseComparator baseComparator = nameComparator;
        if (baseComparator == null) {
            BaseComparator comparator = new BaseComparator() {
                @Override
                public final int compare(Object obj, Object other) {
                    String str = "";
                    CharSequence charSequence = str;
                    // null and unsupported objects compare as the empty name; a String is taken as
                    // the channel name.
                    if (obj != null) {
                        if (obj instanceof InvitedChannel) {
                            String channelName = ((InvitedChannel) obj).getChannelName();
                            if (channelName == null) {
                                channelName = str;
                            }
                            charSequence = channelName;
                        } else if (obj instanceof String) {
                            charSequence = (String) obj;
                        } else {
                            charSequence = str;
                        }
                    }
                    if (other != null) {
                        if (other instanceof InvitedChannel) {
                            String otherName = ((InvitedChannel) other).getChannelName();
                            if (otherName != null) {
                                str = otherName;
                            }
                        } else if (other instanceof String) {
                            str = (String) other;
                        }
                    }
                    return StringUtils.compareCharSequences(charSequence, str);
                }
            };
            baseComparator = comparator;
            nameComparator = comparator;
        }
        return baseComparator;
    }

    public final String getChannelName() {
        return this.channelName;
    }

    public final String getInvitedBy() {
        return this.invitedBy;
    }

    public final String getPasswordHash() {
        return this.passwordHash;
    }

    /**
     * isDirty and markDirty read and write pinned rather than a separate dirty flag.
     */
    @Override
    public final boolean isDirty() {
        return this.pinned;
    }

    // An invitation stays valid for 90 days; a timestamp in the future counts as expired too.
    public final boolean isExpired() {
        long currentTimeMillis = System.currentTimeMillis();
        long time = this.timestamp;
        // 7776000000 ms is 90 × 86,400,000: a timestamp 89 days old is still valid, and one 91
        // days old is not.
        if (time <= currentTimeMillis && time + 7776000000L > currentTimeMillis) {
            return false;
        }
        return true;
    }

    @Override
    public final void markDirty(boolean dirty) {
        this.pinned = dirty;
    }

    @Override
    public final String describe() {
        // Produces three lines: "channel", the channel name, then the inviter. A null field
        // becomes an empty line.
        StringBuilder sb = new StringBuilder("channel\n");
        String str = this.channelName;
        String empty = "";
        if (str == null) {
            str = empty;
        }
        sb.append(str);
        sb.append("\n");
        String inviter = this.invitedBy;
        if (inviter != null) {
            empty = inviter;
        }
        sb.append(empty);
        return sb.toString();
    }

    public static SortedObjectList fromJsonArray(JSONArray array) {
        // The entries in the parsed list are keyed on "channelname".
        return JsonUtils.parseList(array, "channelname");
    }

    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("channelname", this.channelName);
            json.put("passwordhash", this.passwordHash);
            json.put(this.invitedIn ? "invitedby" : "userinvited", this.invitedBy);
            long time = this.timestamp;
            // A zero or negative timestamp is left out rather than written.
            if (time > 0) {
                json.put("ts", time);
            }
        } catch (JSONException ignored) {
            return json;
        }
        return json;
    }

    /**
     * Like toJson but without the password hash and the timestamp.
     */
    public final JSONObject toShortJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("channelname", this.channelName);
            json.put(this.invitedIn ? "invitedby" : "userinvited", this.invitedBy);
        } catch (JSONException ignored) {
            return json;
        }
        return json;
    }
}
