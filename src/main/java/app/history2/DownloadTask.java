/*
 * Holds one alert history entry whose state lives in fields reachable both by index and by named
 * accessors that share those fields. The indexed set is int flags 0, 1, 2, 4, 5, 6 and 7, long
 * offsets 0 and 2, and strings 1, 4 and 6. The entry is built bare from a local flag, from
 * explicit values, or from a MessageInfo. Built from values, a zero timestamp becomes device time
 * and the entry gets a fresh id from AppServices. Its state checks chain: isSynced feeds
 * isAllowAdd, which feeds isEncrypted, while isPending looks only at local and status.
 */
package app.history2;

import androidx.annotation.NonNull;
import app.channel.Channel2;
import app.contacts.model.ChannelUser;
import app.chat.AppServices;
import app.contacts.model.Contact;
import app.core.ServerClock;
import app.messaging.MessageInfo;
import app.core2.ImageUtils;

public final class DownloadTask extends BaseItem {
    /**
     * Fixed at construction: getTypeCode and isLive depend on it, and it changes what isSynced,
     * isPending and isEncrypted require.
     */
    private final boolean local;
    private String checksum;
    private long timestamp;
    private int sequence;
    /**
     * Flag 2, written by setDownloaded and read by getVoteRecipients; a value of Integer.MAX_VALUE
     * makes isEncrypted false.
     */
    private int timeout;
    /**
     * Long offset 2, holding the value last passed to computeChecksum; getTimeSent returns it.
     */
    private long length;
    private String folder;
    private String fileName;
    /**
     * Set by setIncoming and read by isIncomingMessage; when true, isEncrypted is false.
     */
    private boolean paused;
    private int priority;
    private int threads;
    private int errorCount;
    private int speedLimit;
    private ChannelUser target;
    private String url;
    private int status;

    /**
     * Only local is set, so the timestamp stays 0 and isSynced, isAllowAdd and isEncrypted are
     * false until setLongProperty or setTimes supplies one.
     */
    public DownloadTask(boolean local) {
        this.local = local;
    }

    @Override
    public final void setIncoming(boolean result) {
        paused = result;
    }

    @Override
    public final void setContentType(String value) {
        fileName = value;
    }

    @Override
    public final int getRetryCount() {
        return priority;
    }

    public final void setFolder(String folder) {
        this.folder = folder;
    }

    public final int getSequence() {
        return sequence;
    }

    @Override
    public final void setDownloaded(int downloaded) {
        timeout = downloaded;
    }

    @Override
    public final void setUrl(String url) {
        this.url = url;
    }

    @Override
    public final boolean hasIntProperty(int option) {
        // These are the same seven cases that getFlag and setIntProperty switch on; index 3 is not
        // among them.
        return option == 0 || option == 1 || option == 2
                || option == 4
                || option == 5
                || option == 6
                || option == 7;
    }

    @Override
    public final boolean hasOptionalProperty(int field) {
        return super.hasOptionalProperty(field) || field == 0 || field == 2;
    }

    @Override
    public final String getChecksum() {
        return checksum;
    }

    @Override
    public final boolean hasRequiredProperty(int option) {
        // Strings 1, 4 and 6 are handled here, the same cases getString maps to fields.
        return option == 1
                || option == 4
                || option == 6
                || super.hasRequiredProperty(option);
    }

    @Override
    public final long getTimestamp() {
        return timestamp;
    }

    public final boolean isPending() {
        // A non-local task with status 0 is pending even when isSynced is false.
        return !local && status == 0;
    }

    @Override
    public final boolean isAllowAdd() {
        // Status 6, set by setSending, makes this false until the send ends.
        return isSynced() && status == 0;
    }

    @Override
    public final int getStatus() {
        return status;
    }

    @Override
    public final int getFlag(int index) {
        switch (index) {
            case 0:
                return status;
            case 1:
                return sequence;
            case 2:
                return timeout;
            case 4:
                return speedLimit;
            case 5:
                return threads;
            case 6:
                return priority;
            case 7:
                return errorCount;
            default:
                return 0;
        }
    }

    @Override
    public final long getOffset(int index) {
        switch (index) {
            case 0:
                return timestamp;
            case 2:
                return length;
            default:
                return super.getOffset(index);
        }
    }

    @Override
    public final String getString(int option) {
        switch (option) {
            case 1:
                return fileName != null
                        ? fileName
                        : "";
            case 4:
                return url != null
                        ? url
                        : "";
            case 6:
                return checksum != null
                        ? checksum
                        : "";
            default:
                return super.getString(option);
        }
    }

    @Override
    public final boolean isEncrypted() {
        // For a non-local task isSynced reduces to enabled being false and timestamp being
        // nonzero. The result also needs paused false, timeout other than Integer.MAX_VALUE and
        // status 0, and a local task never qualifies.
        return !local && !paused && timeout != Integer.MAX_VALUE && isAllowAdd();
    }

    @Override
    public final void setIntProperty(int index, int value) {
        switch (index) {
            case 0:
                status = value;
                break;
            case 1:
                sequence = value;
                break;
            case 2:
                timeout = value;
                break;
            case 4:
                speedLimit = value;
                break;
            case 5:
                threads = value;
                break;
            case 6:
                priority = value;
                break;
            case 7:
                errorCount = value;
                break;
        }
    }

    @Override
    public final void setLongProperty(int index, long value) {
        switch (index) {
            case 0:
                timestamp = value;
                break;
            case 2:
                length = value;
                break;
            default:
                super.setLongProperty(index, value);
                break;
        }
    }

    @Override
    public final void setStringProperty(int index, String value) {
        switch (index) {
            case 1:
                fileName = value;
                break;
            case 4:
                url = value;
                break;
            case 6:
                checksum = value;
                break;
            default:
                super.setStringProperty(index, value);
                break;
        }
    }

    public final void computeChecksum(Contact contact, long value) {
        length = value;
        checksum = BaseItem.buildKey(contact, value);
    }

    @Override
    public final void setTimes(int status, long timestamp) {
        this.status = status;
        this.timestamp = timestamp;
    }

    /**
     * The status argument goes to sequence (flag 1), not to the status field, and the url argument
     * goes to folder.
     */
    public DownloadTask(boolean local, String fileName, boolean incoming, String url, long timestamp, int status, ChannelUser owner) {
        // A zero timestamp is replaced by the current device time, read once.
        this(timestamp == 0L ? ServerClock.getDeviceTime() : timestamp, local, fileName, incoming, url, status, owner);
    }

    private DownloadTask(long timestamp, boolean local, String fileName, boolean incoming, String url, int status, ChannelUser owner) {
        // BaseItem receives true as its second argument whatever local is, and a fresh id from the
        // AppServices proxy as its third.
        super(timestamp, true, AppServices.getProxy().nextId());
        this.local = local;
        this.title = fileName;
        // enabled is the incoming argument, and a true value keeps isSynced false.
        this.enabled = incoming;
        this.folder = url;
        this.timestamp = timestamp;
        this.sequence = status;
        this.target = owner;
    }

    /**
     * Passes local true and a null url, so folder starts null; a zero time becomes device time,
     * and a Channel2 contact sets enabled.
     */
    public DownloadTask(@NonNull MessageInfo info) {
        // An alert: its level is the sequence, its text the subtitle and its emergency the file
        // name.
        this(
                true,
                info.getContact().getName(),
                info.getContact() instanceof Channel2,
                null,
                info.getTime(),
                info.getStatus(),
                info.getChannelUser());
        subtitle = info.getMessage();
        fileName = info.getDisplayName();
        url = info.getServerId();
        // The sent time becomes long offset 2 (getTimeSent) and, together with the contact, forms
        // the checksum key.
        computeChecksum(info.getContact(), info.getSentTime());
        size = info.getRecipientCount();
    }

    public final void setTarget(ChannelUser author) {
        target = author;
    }

    /**
     * An alert being sent shows as uploading (status 6) until the send ends.
     */
    public final void setSending(boolean sending) {
        if (sending) {
            status = 6;
        } else if (status == 6) {
            status = 0;
        }
    }

    /**
     * The recipient count, kept where the message-built task keeps it.
     */
    public final void setRecipientCount(int count) {
        size = count;
    }

    /**
     * The server's id of the sent alert.
     */
    public final void setSenderInfo(String serverId) {
        url = serverId;
    }

    /**
     * Where the alert was delivered and to how many: keys it to the contact as a message-built
     * task is keyed.
     */
    public final void setDeliveryInfo(Contact contact, int recipients) {
        // Keyed with the task's own timestamp, so afterwards getTimeSent equals getTimestamp.
        computeChecksum(contact, timestamp);
        size = recipients;
    }

    @Override
    public final void setStatusCode(int statusCode) {
        threads = statusCode;
    }

    @Override
    public final boolean isSynced() {
        // A local task also needs a file name for which ImageUtils.isEmpty is false; for example,
        // a local task whose fileName was never set is not synced.
        return !enabled
                && timestamp != 0L
                && (!local || !ImageUtils.isEmpty(fileName));
    }

    @Override
    public final int getPosition() {
        return 1;
    }

    public final void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    @Override
    public final int getReadCount() {
        return 2;
    }

    @Override
    public final boolean isLive() {
        return local;
    }

    @Override
    public final String getSubchannelName() {
        return folder;
    }

    /**
     * The alert's text: a received one keeps it as its subtitle, a sent one where its sender put it
     * (folder, MessageSender).
     */
    @Override
    public final String getText() {
        // subtitle wins when both are set; a task from the value constructor has folder set from
        // its url argument.
        return subtitle != null ? subtitle : folder;
    }

    @Override
    public final boolean isIncomingMessage() {
        return paused;
    }

    @Override
    public final void setTransferStatus(int transferStatus) {
        // Writes priority, flag 6, which getRetryCount reads.
        priority = transferStatus;
    }

    @Override
    public final String getServerId() {
        return url;
    }

    @Override
    public final ChannelUser getAuthor() {
        return target;
    }

    @Override
    public final int getVoteRecipients() {
        // Reads timeout, flag 2.
        return timeout;
    }

    @Override
    public final long getTimeSent() {
        return length;
    }

    @Override
    public final int getTransferStatus() {
        // Reads errorCount, flag 7, which setErrorCount writes.
        return errorCount;
    }

    @Override
    public final void setPriority(int priority) {
        // Writes speedLimit, flag 4, which getTransferredBytes reads.
        speedLimit = priority;
    }

    @Override
    public final int getTransferredBytes() {
        return speedLimit;
    }

    @Override
    public final int getRetries() {
        return threads;
    }

    @Override
    public final String getEmergencyId() {
        // fileName is string 1, written by setContentType, setStringProperty and the MessageInfo
        // constructor.
        return fileName;
    }

    public final int getTypeCode() {
        return local ? 8 : 2;
    }
}
