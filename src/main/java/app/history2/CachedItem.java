/*
 * Extends the download item with a name string and a size hint. The name is string property 1 and
 * the size hint is int property 7. The get, set and has property overrides send only those keys to
 * these fields and pass every other key to the base class. Status 6 drives isDelayed, isAllowAdd
 * and isDeleted, and init works out the duration from the chunk list. bind fills title, enabled,
 * extension and name from a contact.
 */
package app.history2;

import java.util.List;

import app.channel.Channel2;
import contacts.ContactList;
import app.contacts.model.Contact;
import app.core.ServerClock;

public class CachedItem extends BaseDownloadTask {
    private String name2;
    private int sizeHint;
    private boolean retrying;

    public CachedItem() {
    }

    @Override
    public int getFlag(int i) {
        // Key 7 reads the size hint, the same field getTransferStatus returns.
        return i != 7 ? super.getFlag(i) : this.sizeHint;
    }

    @Override
    public String getString(int i) {
        if (i != 1) {
            return super.getString(i);
        }
        String str = this.name2;
        // A null name reads as an empty string here, but getEmergencyId returns the raw field,
        // which may be null.
        return str == null ? "" : str;
    }

    @Override
    public final void setIntProperty(int type, int value) {
        if (type != 7) {
            super.setIntProperty(type, value);
        } else {
            this.sizeHint = value;
        }
    }

    @Override
    public final void setStringProperty(int i, String str) {
        if (i != 1) {
            super.setStringProperty(i, str);
        } else {
            this.name2 = str;
        }
    }

    @Override
    public final void setText(String str) {
        this.name2 = str;
    }

    @Override
    public boolean isEncrypted() {
        // True only for an outgoing item that isAllowAdd accepts and whose vote recipients is not
        // Integer.MAX_VALUE.
        if (isIncomingMessage() || getVoteRecipients() == Integer.MAX_VALUE || !isAllowAdd()) {
            return false;
        }
        return true;
    }

    public final int getKind() {
        return 1;
    }

    public final void setSizeHint(int i) {
        this.sizeHint = i;
    }

    /**
     * The id of an item made on this device (an outgoing message takes a new app id).
     */
    public final void setTag(String tag) {
        this.id = tag;
    }

    /**
     * Who spoke the message, as the recents list records it.
     */
    public final String getAccountName() {
        return getAuthorName();
    }

    /**
     * True while the outgoing message is still being recorded and sent; cleared once it is done,
     * delivered or cancelled.
     */
    public final void setRetrying(boolean value) {
        this.retrying = value;
    }

    @Override
    public final boolean isLive() {
        return false;
    }

    /**
     * The length in ms: init makes index its chunks times their length (frameSize).
     */
    @Override
    public int getDuration() {
        return this.index;
    }

    @Override
    public final boolean hasIntProperty(int i) {
        return super.hasIntProperty(i) || i == 7;
    }

    @Override
    public final boolean hasRequiredProperty(int i) {
        return super.hasRequiredProperty(i) || i == 1;
    }

    @Override
    public boolean isAllowAdd() {
        return isSynced() && this.status == 6;
    }

    @Override
    public final int getTransferStatus() {
        return this.sizeHint;
    }

    @Override
    public String getEmergencyId() {
        return this.name2;
    }

    @Override
    public final boolean isDeleted() {
        // The item counts as not deleted only while status is 6 and the send time plus 120000 is
        // at least the device time. For example, an item sent at 1000000 stays until device time
        // passes 1120000. Any other status always reads as deleted.
        if (this.status == 6 && getTimeSentMs() + 120000L >= ServerClock.getDeviceTime()) {
            return false;
        }
        return true;
    }

    public CachedItem(long timestamp, boolean local, String title, String folder, int offset, int length, int index, String extension, String caption) {
        super(timestamp, local, title, folder, offset, length, index, extension, caption);
    }

    @Override
    public void init(String str, byte[] bArr, List<byte[]> list, int i) {
        super.init(str, bArr, list, i);
        if (list != null) {
            // With 5 chunks and blockSize 20, index becomes 100. A null list leaves index as the
            // base init set it.
            this.index = list.size() * this.blockSize;
        }
    }

    public final void bind(Contact contact, String str, String str2) {
        this.title = contact.getNote();
        // enabled marks a Channel2 contact, which makes isSynced skip the echo-name check.
        this.enabled = contact instanceof Channel2;
        this.extension = str;
        this.name = str2;
    }

    @Override
    public final boolean isDelayed() {
        return this.status == 6;
    }

    @Override
    public boolean isSynced() {
        // False when status is 0, or when the contact is not a channel and ContactList calls its
        // title an echo name; true otherwise.
        return (this.status == 0 || (!this.enabled && ContactList.isEchoName(this.title))) ? false : true;
    }
}
