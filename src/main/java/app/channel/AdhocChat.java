/*
 * Holds an ad hoc conversation with invitation details, a participant list, a waitlist and a
 * permission set, and converts it to and from JSON. fromJson2 reads the id, the connection flag
 * and the inviter, converts the invitation time from seconds to milliseconds, and then passes the
 * same object to updateFromJson for the name, the count and the participants. Each access to the
 * participant list or the waitlist locks on that list object. When copying, the target list is
 * locked before the source list. clone, copyTo and copyPendingTo move the same invitation fields
 * and lists into another AdhocChat. They skip any target of another type.
 */
package app.channel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.contacts.model.ContactAction;
import app.contacts.model.ContactTagged;
import app.core.BaseComparator;
import app.core2.ImageUtils;
import app.profile2.Peer;
import app.messages.ChatItem;
import app.util2.SortedObjectList;
import app.util2.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdhocChat extends Channel2 implements ContactTagged {
    /**
     * Built on the first call to getJoinedComparator and then reused; it is not guarded by a lock,
     * so concurrent first calls may each build one, and every one compares the same way.
     */
    private static BaseComparator joinedComparator;
    private String invitedBy;
    /**
     * Milliseconds here, while JSON carries seconds: fromJson2 multiplies by 1000 and toJson
     * divides by 1000.
     */
    private long invitedOn;
    /**
     * Grows through addPermissions and is replaced wholesale by applyPermission.
     */
    private final UserList permissionSet;
    /**
     * Participant names in server order; every reader and writer locks on this list object.
     */
    private final ArrayList<String> participants2;
    private final ArrayList<String> waitlist;
    /**
     * Taken from "users_count" and kept apart from the participant list, so it may differ from
     * that list's size.
     */
    private int usersCount;

    public AdhocChat(String id, String alias) {
        // The 4 passed here is the same value toJson writes as "type".
        super(id, (String) null, false, true, 4);
        setAlias(alias);
        this.permissionSet = new UserList();
        this.participants2 = new ArrayList<>();
        this.waitlist = new ArrayList<>();
    }

    /**
     * Replaces the target's participants with this chat's participants, locking the target first
     * and then the source.
     */
    private void copyParticipantsTo(AdhocChat adhocChat) {
        synchronized (adhocChat.participants2) {
            synchronized (this.participants2) {
                adhocChat.participants2.clear();
                adhocChat.participants2.addAll(this.participants2);
            }
        }
    }

    /**
     * Same two-lock replacement as copyParticipantsTo, applied to the waitlists.
     */
    private void copyWaitlistTo(AdhocChat adhocChat) {
        synchronized (adhocChat.waitlist) {
            synchronized (this.waitlist) {
                adhocChat.waitlist.clear();
                adhocChat.waitlist.addAll(this.waitlist);
            }
        }
    }

    // Sorts newest invitation first.
    public static BaseComparator getJoinedComparator() {
        // The static field is read once into a local, so the null check and the return see the
        // same value.
        BaseComparator baseComparator = joinedComparator;
        if (baseComparator == null) {
            BaseComparator comparator = new BaseComparator() {
                @Override
                public final int compare(Object obj, Object other) {
                    long otherTime;
                    long fallback = 0;
                    // Either side may be an AdhocChat or a recents ChatItem, so chats and entries sort
                    // together. Any other object counts as time 0 and lands last.
                    long time = obj instanceof AdhocChat ? invitedOnOf((AdhocChat) obj) : obj instanceof ChatItem ? ((ChatItem) obj).getTime() : 0;
                    if (other instanceof AdhocChat) {
                        otherTime = invitedOnOf((AdhocChat) other);
                    } else {
                        if (other instanceof ChatItem) {
                            fallback = ((ChatItem) other).getTime();
                        }
                        otherTime = fallback;
                    }
                    // Arguments are reversed so that larger times come first: obj at 2000 and
                    // other at 1000 give Long.compare(1000, 2000) = -1, which puts obj first.
                    return Long.compare(otherTime, time);
                }
            };
            baseComparator = comparator;
            joinedComparator = comparator;
        }
        return baseComparator;
    }

    /**
     * Returns null when there is no object or no id. "connected" defaults to true. A missing
     * "invited_on" gives 0. An "invited_on" of 5 becomes 5000 ms. The result of updateFromJson is
     * ignored here because everything counts as new.
     */
    public static AdhocChat fromJson2(JSONObject json) {
        if (json == null) {
            return null;
        }
        String id = json.optString("id", "");
        if (ImageUtils.isEmpty(id)) {
            return null;
        }
        AdhocChat adhocChat = new AdhocChat(id, (String) null);
        adhocChat.connected = json.optBoolean("connected", true);
        adhocChat.invitedBy = ImageUtils.emptyToNull(json.optString("invited_by", ""));
        adhocChat.invitedOn = json.optLong("invited_on") * 1000;
        adhocChat.updateFromJson(json);
        return adhocChat;
    }

    static long invitedOnOf(AdhocChat adhocChat) {
        return adhocChat.invitedOn;
    }

    /**
     * Only the "c##" prefix decides; null is never an ad hoc id.
     */
    public static boolean isAdhocId(String str) {
        return str != null && str.startsWith("c##");
    }

    /**
     * Skips names that userStore already knows. Returns true when at least one addUser call
     * reported a change, and false for null or empty input.
     */
    public final boolean addPermissions(String[] names) {
        if (names == null || names.length == 0) {
            return false;
        }
        boolean changed = false;
        for (String str : names) {
            if (this.userStore.findUser(str) == null) {
                changed |= this.permissionSet.addUser(str);
            }
        }
        return changed;
    }

    @Override
    public final boolean isTemporary() {
        return true;
    }

    @Override
    public final boolean supportsHistory() {
        return false;
    }

    @Override
    @NonNull
    public final ChatEntry clone() {
        // Builds a bare chat with the same contact and conversation names, then copies the base
        // state and the ad hoc fields into it.
        AdhocChat adhocChat = new AdhocChat(this.contactName, this.conversationName);
        copyStateTo(adhocChat);
        copyTo(adhocChat);
        return adhocChat;
    }

    @Override
    @Nullable
    public final Peer createStore() {
        return null;
    }

    @Override
    @NonNull
    public final List<ContactAction> getBadges() {
        // Copies the inherited badges into a new list so that appending QR leaves the superclass's
        // list unchanged.
        ArrayList<ContactAction> arrayList = new ArrayList<>(super.getBadges());
        arrayList.add(ContactAction.QR);
        return arrayList;
    }

    public final String getInvitedBy() {
        return this.invitedBy;
    }

    public final long getInvitedOn() {
        return this.invitedOn;
    }

    @Override
    @NonNull
    public final String getLabel() {
        return "adhoc";
    }

    @Override
    public final int getMessageCount() {
        return 2;
    }

    /**
     * The number of participants ("users_count").
     */
    public final int getUsersCount() {
        return this.usersCount;
    }

    public final void setUsersCount(int count) {
        this.usersCount = count;
    }

    public final UserList getPermissionSet() {
        return this.permissionSet;
    }

    @Override
    @Nullable
    public final List<String> getTags() {
        // Callers get a copy or null, never the live list, so they need no lock and cannot change
        // the stored participants.
        synchronized (this.participants2) {
            if (this.participants2.isEmpty()) {
                return null;
            }
            return new ArrayList<>(this.participants2);
        }
    }

    @Override
    public final long getTimestamp() {
        return this.invitedOn;
    }

    @Override
    public final boolean isBlockable() {
        return false;
    }

    @Override
    public final boolean isInviteOnly() {
        return true;
    }

    @Override
    public final boolean isHidden() {
        return true;
    }

    @Override
    public final boolean isShareable() {
        return true;
    }

    @Override
    protected final void copyStateTo(ChatEntry chatEntry) {
        // State is copied only between ad hoc chats; for any other target this does nothing.
        if (chatEntry instanceof AdhocChat) {
            super.copyStateTo(chatEntry);
        }
    }

    public final void setInvitedBy(String invitedBy) {
        this.invitedBy = invitedBy;
    }

    public final void setInvitedOn(long time) {
        this.invitedOn = time;
    }

    @Override
    public final boolean setMesh(boolean enabled) {
        return true;
    }

    @Override
    @NonNull
    public final String toString() {
        return "adhoc " + this.contactName;
    }

    @Override
    protected final void copyTo(Channel2 channel2) {
        // Copies the inherited fields first, then the invitation data and count, then both lists
        // under their locks.
        if (channel2 instanceof AdhocChat) {
            super.copyTo(channel2);
            AdhocChat adhocChat = (AdhocChat) channel2;
            adhocChat.invitedBy = this.invitedBy;
            adhocChat.invitedOn = this.invitedOn;
            adhocChat.usersCount = this.usersCount;
            copyParticipantsTo(adhocChat);
            copyWaitlistTo(adhocChat);
        }
    }

    @Override
    public final void copyPermissionsTo(Channel2 channel2) {
        if (channel2 instanceof AdhocChat) {
            super.copyPermissionsTo(channel2);
            AdhocChat adhocChat = (AdhocChat) channel2;
            // Only the target's permission set is locked while it copies from this one.
            synchronized (adhocChat.permissionSet) {
                adhocChat.permissionSet.copyFrom(this.permissionSet);
            }
        }
    }

    @Override
    public final boolean copyPendingTo(ChatEntry chatEntry) {
        // A target of another type gets nothing and the result is false. Otherwise the invitation
        // fields and lists are copied whatever super returns, and super's result is passed back.
        if (!(chatEntry instanceof AdhocChat)) {
            return false;
        }
        boolean copyPendingTo = super.copyPendingTo(chatEntry);
        AdhocChat adhocChat = (AdhocChat) chatEntry;
        adhocChat.invitedBy = this.invitedBy;
        adhocChat.invitedOn = this.invitedOn;
        adhocChat.usersCount = this.usersCount;
        copyParticipantsTo(adhocChat);
        copyWaitlistTo(adhocChat);
        return copyPendingTo;
    }

    @Nullable
    public final List<String> getWaitlist() {
        synchronized (this.waitlist) {
            if (this.waitlist.isEmpty()) {
                return null;
            }
            return new ArrayList<>(this.waitlist);
        }
    }

    @Override
    public final void setPriority(int i) {
        super.setPriority(i);
        // Setting priority 0 also empties the waitlist.
        if (i == 0) {
            synchronized (this.waitlist) {
                this.waitlist.clear();
            }
        }
    }

    @Override
    public final void reset() {
        // Clears the inviter, the time, the permissions and both lists, each list under its own
        // lock.
        super.reset();
        this.invitedBy = null;
        this.invitedOn = 0;
        this.permissionSet.reset();
        synchronized (this.participants2) {
            this.participants2.clear();
        }
        synchronized (this.waitlist) {
            this.waitlist.clear();
        }
    }

    public final void applyPermission(SortedObjectList sortedObjectList) {
        // Ignored while status is 0, so permissions arriving in that state are dropped.
        if (this.status != 0) {
            synchronized (this.permissionSet) {
                this.permissionSet.setItems(sortedObjectList);
            }
        }
    }

    public final void setWaitlist(@Nullable List<String> list) {
        // A null list just empties the waitlist.
        synchronized (this.waitlist) {
            this.waitlist.clear();
            if (list != null) {
                this.waitlist.addAll(list);
            }
        }
    }

    // Returns true when the name, the user count or the participants changed.
    public final boolean updateFromJson(JSONObject json) {
        int i = 0;
        String participantsKey = "participants";
        JSONArray participantsArray = json.optJSONArray(participantsKey);
        String nameKey = "conversation_name";
        String name = json.optString(nameKey, "");
        String countKey = "users_count";
        // Integer.MIN_VALUE marks a missing "users_count", so an explicit count can still be told
        // apart from an absent one.
        int count = json.optInt(countKey, Integer.MIN_VALUE);
        boolean changed = false;
        // An object with none of the three keys changes nothing and returns false.
        if (participantsArray == null && ImageUtils.isEmpty(name) && count == Integer.MIN_VALUE) {
            return false;
        }
        if (count != Integer.MIN_VALUE && count != this.usersCount) {
            this.usersCount = count;
            changed = true;
        }
        if (StringUtils.compareIgnoreCase(this.conversationName, name) != 0) {
            setAlias(name);
            changed = true;
        }
        synchronized (this.participants2) {
            boolean isEmpty = true;
            // With no participants array, an existing list is cleared and true is returned; an
            // already empty list falls through to return the name or count result.
            if (participantsArray == null) {
                if (this.participants2.size() != 0) {
                    isEmpty = false;
                }
                if (!isEmpty) {
                    this.participants2.clear();
                    return true;
                }
            } else {
                // Entries are compared in order, ignoring case, and only while sizes match:
                // ["a","B"] against stored ["A","b"] counts as the same, so nothing is rewritten.
                boolean same = participantsArray.length() == this.participants2.size();
                int index = 0;
                while (index < participantsArray.length() && same) {
                    same = StringUtils.compareIgnoreCase(participantsArray.optString(index, (String) null), this.participants2.get(index)) == 0;
                    index++;
                }
                if (same) {
                    return changed;
                }
                // Rebuilds the list from the array, skipping empty entries, and reports a change.
                this.participants2.clear();
                while (i < participantsArray.length()) {
                    if (!ImageUtils.isEmpty(participantsArray.optString(i, (String) null))) {
                        this.participants2.add(participantsArray.optString(i, (String) null));
                    }
                    i++;
                }
                return true;
            }
        }
        return changed;
    }

    @Override
    @NonNull
    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // The id is written both as "id" and as "name".
            json.put("id", this.contactName);
            json.put("type", 4);
            json.put("name", this.contactName);
            json.put("connected", this.connected);
            json.put("conversation_name", this.conversationName);
            json.put("invited_by", this.invitedBy);
            // Integer division drops the sub-second part: 5999 ms is written as 5.
            json.put("invited_on", this.invitedOn / 1000);
            json.put("users_count", this.usersCount);
            JSONArray array = new JSONArray();
            synchronized (this.participants2) {
                for (int i = 0; i < this.participants2.size(); i++) {
                    array.put(this.participants2.get(i));
                }
            }
            json.put("participants", array);
        } catch (JSONException ignored) {
            return json;
        }
        return json;
    }
}
