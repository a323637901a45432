/*
 * A history item with an author, a caption label and int slot 3 kept as a boolean flag, reporting
 * kind code 64 through getReadCount. The full constructor sets the device time as creation time,
 * marks the item hidden, and draws an id from the proxy. BaseItem swaps that id for a time-derived
 * one if it is not 32 characters.
 */
package app.history2;

import app.chat.AppServices;
import app.contacts.model.ChannelUser;
import app.core.ServerClock;

public final class SmallItem extends BaseItem {
    private boolean flagged;
    private String label;
    private final boolean readOnly;
    private ChannelUser author;

    public SmallItem(boolean readOnly) {
        this.readOnly = readOnly;
        // Each instance counts as a channel item, so BaseItem's isSent, isChannel and isContact
        // return true.
        this.enabled = true;
    }

    @Override
    public final int getFlag(int type) {
        if (type != 3) {
            return 0;
        }

        return this.flagged ? 1 : 0;
    }

    @Override
    public final void setContentType(String label) {
        this.label = label;
    }

    @Override
    public final boolean hasIntProperty(int type) {
        if (type != 3) {
            return false;
        }

        return true;
    }

    @Override
    public final void setIntProperty(int type, int value) {
        if (type == 3) {
            // Any nonzero value turns the flag on; setIntProperty(3, 7) makes getFlag(3) answer 1.
            this.flagged = value != 0;
        }
    }

    public final boolean isFlagged() {
        return this.flagged;
    }

    @Override
    public final String getCaption() {
        return this.label;
    }

    @Override
    public final boolean isLive() {
        return this.readOnly;
    }

    @Override
    public final int getReadCount() {
        return 64;
    }

    @Override
    public final void setSource(ChannelUser user) {
        this.author = user;
    }

    @Override
    public final ChannelUser getAuthor() {
        return this.author;
    }

    public SmallItem(boolean readOnly, String title, app.contacts.model.ChannelUser author, String label, boolean archived) {
        super(ServerClock.getDeviceTime(), true, AppServices.getProxy().nextId());
        this.readOnly = readOnly;
        this.title = title;
        this.enabled = true;
        this.author = author;
        this.label = label;
        this.flagged = archived;
    }
}
