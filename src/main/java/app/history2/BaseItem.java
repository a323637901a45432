package app.history2;


import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.contacts.model.ChannelUser;
import app.contacts.model.Contact;
import app.contacts.model.ContactList;
import app.contacts.model.ContactNames;
import app.core.BaseComparator;
import app.core2.ImageUtils;
import app.history3.Message2;
import app.util2.DelayMillis;
import app.util2.HexEncoder;
import app.util2.StringUtils;

/**
 * Base for history items. Most getters return fixed defaults and most setters ignore their value.
 * Several setters feed fields read under other names: setDelivered to isSent, setLive to
 * isHashSearch, setReviewed to isHidden, setTimeSent to getTimeTaken, setRecordingId to
 * getServerTime, setTimeReceived to getTimeSentMs.
 */
public abstract class BaseItem implements Message2 {
    /**
     * Only one constant exists, with code 1. codeOf maps null to 0, so callers can pass an absent
     * state.
     */
    public enum ConnectionState {
        DISCONNECT;

        private final int code;

        private ConnectionState() {
            this.code = 1;
        }

        public static int codeOf(@Nullable ConnectionState state) {
            if(state == null) {
                return 0;
            }

            return state.code;
        }
    }

    protected long created;
    protected boolean enabled;
    protected String id;
    protected boolean locked;
    protected int mode;
    protected long offset;
    protected boolean pinned;
    protected boolean selected;
    protected long size;
    protected String subtitle;
    protected String subchannel;
    protected String title;
    protected boolean visible;
    protected int listSize;
    protected boolean pending;
    protected boolean seen;
    protected String serverId;
    private static BaseComparator nameComparator;
    private static BaseComparator titleComparator;

    /**
     * Leaves id, title and created unset. An offset of -1 marks "not set".
     */
    public BaseItem() {
        super();
        mode = 0;
        offset = -1L;
        selected = false;
    }

    /**
     * Types 0 to 2 have fixed names. Any other type is appended to the prefix "i".
     */
    public static String channelName(int type) {
        switch(type) {
            case 0: {
                return "st";
            }
            case 1: {
                return "tr";
            }
            case 2: {
                return "rc";
            }
        }

        return "i" + type;
    }

    /**
     * Types 0 and 1 have fixed names. Others are appended to the prefix "l".
     */
    public static String typeName(int type) {
        switch(type) {
            case 0: {
                return "sts";
            }
            case 1: {
                return "tts";
            }
        }

        return "l" + type;
    }

    /**
     * Types 0, 1, 6 and 7 have fixed names. Others are appended to the prefix "s".
     */
    public static String serviceName(int type) {
        switch(type) {
            case 0: {
                return "srv";
            }
            case 1: {
                return "sid";
            }
            case 6: {
                return "rsh";
            }
            case 7: {
                return "emg";
            }
        }

        return "s" + type;
    }

    /**
     * Null counts as the empty string and case is ignored. So (null, "") and ("AB", "ab") both
     * return true.
     */
    public static boolean equalsIgnoreCaseNullable(String first, String second) {
        String empty = "";
        if(first == null) {
            first = empty;
        }

        if(second != null) {
            empty = second;
        }

        return first.equalsIgnoreCase(empty);
    }

    public int getFlag(int type) {
        return 0;
    }

    /**
     * Int slot 1 (for media the phase; 1 means the transfer is done).
     */
    public final int getDirection() {
        return getFlag(1);
    }

    /**
     * Only long property type 5 exists, and it reads offset. That field is the same one
     * setRecordingId and setLongProperty write, and it is -1 when unset.
     */
    public long getOffset(int type) {
        if(type != 5) {
            return 0;
        }

        return this.offset;
    }

    @Override
    public int getType() {
        return this.mode;
    }

    public boolean hasIntProperty(int type) {
        return false;
    }

    public boolean hasLongProperty(int type) {
        return false;
    }

    public boolean hasOptionalProperty(int type) {
        if(type != 5) {
            return false;
        }

        return true;
    }

    /**
     * Type 8 is the string property backed by subtitle. See setStringProperty and
     * getStringProperty.
     */
    public boolean hasRequiredProperty(int type) {
        if(type != 8) {
            return false;
        }

        return true;
    }

    @Override
    public boolean isDelayed() {
        return false;
    }

    public boolean isEncrypted() {
        return false;
    }

    @Override
    public boolean isIncomingMessage() {
        return false;
    }

    @Override
    public boolean isRead() {
        return true;
    }

    @Override
    public boolean isReviewed() {
        return false;
    }

    @Override
    public boolean isSent() {
        return this.enabled;
    }

    @Override
    public boolean isSynced() {
        return false;
    }

    /**
     * Whether the item has reached the server (synced).
     */
    public boolean isAvailableOnServer() {
        return isSynced();
    }

    @Override
    public final void setDelivered(boolean value) {
        this.enabled = value;
    }

    /**
     * Whether a send of the item is still under way; HistoryLoader buffers only pending items.
     */
    public final void setPending(boolean value) {
        this.pending = value;
    }

    public final int getPendingState() {
        return pending ? 1 : 0;
    }

    public void setChecked(boolean value) {
    }

    public void setIntProperty(int type, int value) {
    }

    @Override
    public final void setLive(boolean value) {
        this.selected = value;
    }

    public void setMetadata(@Nullable String text) {
        this.subtitle = text;
    }

    public void setOption(int value) {
    }

    @Override
    public void setPriority(int value) {
    }

    @Override
    public final void setReviewed(boolean value) {
        this.pinned = value;
    }

    @Override
    public void setStatusCode(int code) {
    }

    public void setStringProperty(int type, String value) {
        if(type == 8) {
            this.subtitle = value;
        }
    }

    @Override
    public final void setTimeSent(long time) {
        this.size = time;
    }

    @NonNull
    public BaseItem self() {
        return this;
    }

    /**
     * A null contact matches every item. Otherwise the contact's private flag must equal enabled
     * and its note must match the title.
     */
    @Override
    public final boolean isFromContact(@Nullable Contact contact) {
        if (contact == null) {
            return true;
        }
        if (contact.isPrivate() != this.enabled) {
            return false;
        }
        return ContactNames.namesEqual(contact.getNote(), this.title);
    }

    @Override
    @Nullable
    public final Contact findContact(ContactList list) {
        if (list == null) {
            return null;
        }
        if (this.enabled) {
            return app.channel.AdhocChat.isAdhocId(this.title) ? list.getContactByName(this.title) : list.getChannel(this.title);
        }
        return list.getContactByNameAndType(this.title, app.channel.ChatEntry.KIND_USER);
    }

    /**
     * The conversation's name, and whether it is a channel (enabled marks a channel or group, as
     * isFromContact matches it to the contact's isPrivate).
     */
    public final String getContactName() {
        return this.title;
    }

    public final boolean isChannel() {
        return this.enabled;
    }

    /**
     * The item's conversation as a contact entry, or null.
     */
    @Nullable
    public final app.channel.ChatEntry findEntry(ContactList list) {
        Contact contact = findContact(list);
        return contact instanceof app.channel.ChatEntry ? (app.channel.ChatEntry) contact : null;
    }

    @Override
    public boolean isDeleted() {
        return false;
    }

    @Override
    @Nullable
    public String getId() {
        return this.id;
    }

    /**
     * A new 32-character history id, for entries that are not built from a message.
     */
    public static String newId() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }

    @Nullable
    public String getText() {
        return this.title;
    }

    @Override
    public void setText(@Nullable String text) {
    }

    @Override
    public int getStatus() {
        return 0;
    }

    public void setSourceUrl(@Nullable String value) {
    }

    @Override
    public boolean isExpired(long expires) {
        return false;
    }

    @Override
    @Nullable
    public String getAddress() {
        return null;
    }

    @Override
    @Nullable
    public String getEmergencyId() {
        return null;
    }

    @Nullable
    public String getSummary() {
        return null;
    }

    /**
     * The text of a system entry (a contact entry's display name).
     */
    public final String getSystemText() {
        return this.subtitle;
    }

    public BaseItem(long created, boolean pinned, String id) {
        super();
        this.mode = 0;
        this.offset = -1L;
        this.selected = false;
        this.created = created;
        this.pinned = pinned;
        // Anything but a 32-character id is replaced by one derived from the creation time.
        if(id == null || id.length() != 32) {
            id = StringUtils.encodeString(HexEncoder.toHex(created));
        }

        this.id = id;
    }

    /**
     * The time the item was made, which the history rows show.
     */
    @Override
    public long getTimestamp() {
        return created;
    }

    public void setDescription(String text) {
    }

    public boolean writeTo(StreamBuffer buffer, ImageCache cache) {
        return true;
    }

    /**
     * Other types return "" rather than null, but type 8 can still return null when subtitle is
     * unset.
     */
    @Nullable
    public String getString(int type) {
        if(type != 8) {
            return "";
        }

        return this.getLocation();
    }

    @Override
    public void setTimes(int type, long time) {
    }

    public void setRatio(double value) {
    }

    public void setRate(double value) {
    }

    public void setDoubleProperty(int type, double value) {
    }

    /**
     * The same reference returns true and null returns false. Ids are compared ignoring case with
     * null treated as "", so two items with null ids count as the same.
     */
    public boolean sameId(BaseItem other) {
        if(other != this) {
            if(other != null) {
                if(BaseItem.equalsIgnoreCaseNullable(this.getId(), other.getId())) {
                    return true;
                }

                return false;
            }

            return false;
        }

        return true;
    }

    public void setOrientation(int value) {
    }

    @Override
    public final long getServerTime() {
        return this.offset;
    }

    @Override
    public void setTransferStatus(int value) {
    }

    @Override
    public final void setSubchannel(@Nullable String subchannel) {
        this.subchannel = subchannel;
    }

    @Override
    @Nullable
    public String getChannelUser() {
        return null;
    }

    /**
     * The channel user a message went to or came from.
     */
    public final String getOwnerName() {
        return getChannelUser();
    }

    @Override
    public final void setServerId(@Nullable String text) {
        this.serverId = text;
    }

    @Override
    public void setVoteId(String value) {
    }

    public void setLimit(int value) {
    }

    @Override
    public int getPosition() {
        return 0;
    }

    /**
     * How many rows the history list held when this item's row was added.
     */
    public final void setListSize(int value) {
        this.listSize = value;
    }

    @Override
    public final boolean isServerIdSearch() {
        return this.locked;
    }

    /**
     * Joins the name after ImageUtils.toLowerCaseChars, the kind and the value with newlines
     * before encoding. The contact must not be null.
     */
    public static String buildKey(Contact contact, long value) {
        return StringUtils.encodeString(new StringBuilder().append(ImageUtils.toLowerCaseChars(contact.getName())).append("\n").append(contact.getKind()).append("\n").append(value).toString());
    }

    @Override
    public final void setRecordingId(long duration) {
        this.offset = duration;
    }

    @Override
    public void setSize(int value) {
    }

    public static String dirName(int value) {
        return "d" + value;
    }

    @Override
    public final long getTimeTaken() {
        return this.size;
    }

    @Override
    public final boolean isHidden() {
        return this.pinned;
    }

    /**
     * Orders by getTimeSentMs for items and get for DelayMillis. Null or other objects count
     * as 0. The result is cached in nameComparator even though it orders by time.
     */
    public static BaseComparator sizeOrder() {
        BaseComparator comparator = BaseItem.nameComparator;
        if(comparator == null) {
            comparator = new BaseComparator() {
                @Override
                public final int compare(Object first, Object second) {
                    long none = 0;
                    long firstTime = (first == null ? none : (first instanceof BaseItem ? ((BaseItem)first).getTimeSentMs() : (first instanceof DelayMillis ? ((DelayMillis) first).get() : 0)));
                    long secondTime = (second == null ? none : (second instanceof BaseItem ? ((BaseItem)second).getTimeSentMs() : (second instanceof DelayMillis ? ((DelayMillis) second).get() : 0)));
                    return Long.compare(firstTime, secondTime);
                }
            };
            BaseItem.nameComparator = comparator;
        }

        return comparator;
    }

    /**
     * Orders by id, using Strings as ids directly. Null and other objects count as "". The
     * comparison is case-sensitive, unlike sameId and hasId, so ids those treat as equal can still
     * sort apart.
     */
    public static BaseComparator nameOrder() {
        BaseComparator comparator = BaseItem.titleComparator;
        if(comparator == null) {
            comparator = new BaseComparator() {
                @Override
                public final int compare(Object first, Object second) {
                    String empty = "";
                    String firstId;
                    if(first != null) {
                        if((first instanceof BaseItem)) {
                            firstId = ((BaseItem)first).id;
                        }
                        else if((first instanceof String)) {
                            firstId = ((String)first);
                        }
                        else {
                            firstId = empty;
                        }
                    }
                    else {
                        firstId = empty;
                    }

                    String secondId;
                    if(second != null) {
                        if((second instanceof BaseItem)) {
                            secondId = ((BaseItem)second).id;
                        }
                        else if((second instanceof String)) {
                            secondId = ((String)second);
                        }
                        else {
                            secondId = empty;
                        }
                    }
                    else {
                        secondId = empty;
                    }

                    return (firstId == null ? empty : firstId).compareTo(secondId != null ? secondId : empty);
                }
            };
            BaseItem.titleComparator = comparator;
        }

        return comparator;
    }

    @Override
    @Nullable
    public String getLocation() {
        return this.subtitle;
    }

    @Override
    public void setTimeTaken(long value) {
    }

    @Override
    public void setTimeReceived(long time) {
        this.created = time;
    }

    @Override
    public int getRetries() {
        return 0;
    }

    public final boolean isHashSearch() {
        return this.selected;
    }

    public double getRatio(int type) {
        return 0.0;
    }

    @Override
    @Nullable
    public String getSource() {
        return null;
    }

    @Override
    public long getTimeReceived() {
        return 0;
    }

    @Override
    public int getRecipients() {
        return 0;
    }

    @Override
    public boolean isAllowAdd() {
        return false;
    }

    @Override
    @Nullable
    public String getCaption() {
        return null;
    }

    public int getTransferredBytes() {
        return 0;
    }

    /**
     * The signed-in user's vote on the item (1 up, -1 down, 0 none), which the vote tracker reads
     * as transferredBytes.
     */
    public int getRating() {
        return getTransferredBytes();
    }

    @Override
    public int getTransferStatus() {
        return 0;
    }

    /**
     * The transfer status under the name the history rows read (1 downloading, 3 failed).
     */
    public final int getAssetStatus() {
        return getTransferStatus();
    }

    @Override
    public final boolean isEmpty() {
        return false;
    }

    public long getTimeSentMs() {
        return this.created;
    }

    @Override
    @Nullable
    public ChannelUser getAuthor() {
        return null;
    }

    /**
     * The contact the item belongs to, which is the sender of an incoming item without an author.
     */
    public final String getSenderName() {
        return this.title;
    }

    /**
     * The author's name (a call's user), and whom a call entry names as its caller.
     */
    public String getAuthorName() {
        ChannelUser author = getAuthor();
        return author != null ? author.getName() : null;
    }

    /**
     * A call entry's call type (the read count it reports), and the user an entry names, as the
     * dispatch call screen reads them.
     */
    public final int getFlags() {
        return getReadCount();
    }

    public ChannelUser getUser() {
        return getAuthor();
    }

    public final String getRecipient() {
        return getCaption();
    }

    /**
     * The local file of the item's media.
     */
    public final String getFilePath() {
        return getMediaUrl();
    }

    /**
     * The member an event is about.
     */
    @Nullable
    public final String getTargetName() {
        ChannelUser author = getAuthor();
        return author != null ? author.getName() : null;
    }

    @Override
    public long getTimeSent() {
        return 0;
    }

    @Override
    public void setDownloaded(int value) {
    }

    public void setScore(double value) {
    }

    public int getRank() {
        return 0;
    }

    @Override
    public void setRetryCount(int value) {
    }

    @Override
    public void clearTransfer() {
    }

    public void setMode(int value) {
    }

    @Override
    @Nullable
    public String getSubchannelName() {
        return this.subchannel;
    }

    public boolean isRecorded() {
        return this.visible;
    }

    public final void setVisible(boolean value) {
        this.visible = value;
    }

    public final boolean isVisible() {
        return this.visible;
    }

    /**
     * The conversation name and the text under it, as a notification shows them.
     */
    public final String getTitle() {
        return this.title;
    }

    public final String getSubtitle() {
        return this.subtitle;
    }

    /**
     * Int slot 3, the flag the queue keeps items by.
     */
    public boolean isFlagged() {
        return getFlag(3) != 0;
    }

    /**
     * The id the server knows the item by, for the log.
     */
    public final String getOriginalId() {
        return getServerId();
    }

    /**
     * Int slot 2 (a transfer's limit); Integer.MAX_VALUE marks an item that is not sent again.
     */
    public final int getRetryLimit() {
        return getFlag(2);
    }

    public final int getIndex() {
        return getFlag(2);
    }

    /**
     * Case is ignored, and a null argument matches an item whose id is null or "".
     */
    @Override
    public final boolean hasId(String other) {
        return BaseItem.equalsIgnoreCaseNullable(other, this.id);
    }

    @Nullable
    public String getCacheKey() {
        return null;
    }

    @Override
    public void setContentType(@Nullable String text) {
    }

    public int getTotalBytes() {
        return 0;
    }

    @Override
    public int getVoteRecipients() {
        return 0;
    }

    public final int getVotesUp() {
        return getVoteRecipients();
    }

    public int getVotesDown() {
        return 0;
    }

    @Override
    public int getDownloaded() {
        return 0;
    }

    @Override
    public final void setType(int value) {
        this.mode = value;
    }

    /**
     * One-way: nothing in this class clears locked, which isServerIdSearch reports.
     */
    public final void lock() {
        this.locked = true;
    }

    /**
     * Writes the same offset field as setRecordingId. Other types are ignored.
     */
    public void setLongProperty(int type, long value) {
        if(type != 5) {
            return;
        }

        this.offset = value;
    }

    @Override
    public int getRetryCount() {
        return 0;
    }

    public int getAttemptCount() {
        return getRetryCount();
    }

    @Override
    public boolean isInRange(int value, int min) {
        return false;
    }

    @Override
    @Nullable
    public String getMediaUrl() {
        return null;
    }

    public void setSource(@Nullable ChannelUser user) {
    }

    @Override
    public void setReviewer(@Nullable String name) {
    }

    public void setComment(@Nullable String text) {
    }

    public int getRetryTime() {
        return 0;
    }

    /**
     * The kind code the history store keeps the item under (1 voice, 2 call, 4 channel event, ...).
     */
    public int getReadCount() {
        return 0;
    }

    @Nullable
    public String getChecksum() {
        return null;
    }

    /**
     * The same offset field that setRecordingId writes.
     */
    @Override
    public final long getRecordingId() {
        return this.offset;
    }

    /**
     * A call entry's call id, kept in the same field.
     */
    public final long getCallId() {
        return this.offset;
    }

    /**
     * A finished call's end time, which its entry gets through setTimeSent (HistoryItemHandler); 0
     * while it has none.
     */
    public long getCallDuration() {
        return this.size;
    }

    public int getDuration() {
        return 0;
    }

    public int getFlagCount() {
        return 0;
    }

    @Override
    public int getErrorCode() {
        return 0;
    }

    @Override
    public boolean isDownloaded() {
        return false;
    }

    @Override
    public boolean isLive() {
        return false;
    }

    @Override
    public boolean isSelected() {
        return false;
    }

    @Override
    public boolean isValidStatusMessage() {
        return false;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public int getProgress() {
        return 0;
    }

    @Override
    @Nullable
    public String getReviewer() {
        return null;
    }

    @Override
    @Nullable
    public String getServerId() {
        return this.serverId;
    }

    @Override
    public int getSize() {
        return 0;
    }

    @Override
    public int getStatusCode() {
        return 0;
    }

    @Override
    public void setIncoming(boolean value) {
    }

    @Override
    public void setFileName(@Nullable String name) {
    }

    public void setMediaUrl(@Nullable String url) {
    }

    public void setUrl(@Nullable String url) {
    }

    public void setLength(int length) {
    }

    public void setOffset(int offset) {
    }


    // The history index (SqliteHistoryIndex) reads and writes the item under these names.

    public final void setId(String id) {
        this.id = id;
    }

    public final void setSeen(boolean value) {
        this.seen = value;
    }

    public final boolean isSeen() {
        return this.seen;
    }

    public final void setContactName(String name) {
        this.title = name;
    }

    public final void setContact(boolean value) {
        this.enabled = value;
    }

    public final boolean isContact() {
        return this.enabled;
    }

    /**
     * The codec of a voice item, kept as its media url.
     */
    public final void setCodec(String codec) {
        setMediaUrl(codec);
    }

    public final String getCodec() {
        return getMediaUrl();
    }

    public void setDuration(int value) {
    }

    public final void setAuthor(ChannelUser user) {
        setSource(user);
    }

    public void setChannelUser(String name) {
    }

    public final boolean isIncoming() {
        return isIncomingMessage();
    }

    /**
     * Where the item's data lies in the history's stream buffer; nothing for items without data.
     */
    public int getOffset() {
        return 0;
    }

    public int getLength() {
        return 0;
    }

    public final String getSubchannel() {
        return this.subchannel;
    }

    public final boolean supportsIntField(int type) {
        return hasIntProperty(type);
    }

    public final int getIntField(int type) {
        return getFlag(type);
    }

    public final void setIntField(int type, int value) {
        setIntProperty(type, value);
    }

    public final boolean supportsLongField(int type) {
        return hasOptionalProperty(type);
    }

    public final long getLongField(int type) {
        return getOffset(type);
    }

    public final void setLongField(int type, long value) {
        setLongProperty(type, value);
    }

    public final boolean supportsStringField(int type) {
        return hasRequiredProperty(type);
    }

    public final String getStringField(int type) {
        return getString(type);
    }

    public final void setStringField(int type, String value) {
        setStringProperty(type, value);
    }

    public final boolean supportsDoubleField(int type) {
        return hasLongProperty(type);
    }

    public final double getDoubleField(int type) {
        return getRatio(type);
    }

    public final void setDoubleField(int type, double value) {
        setDoubleProperty(type, value);
    }
}
