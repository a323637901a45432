/*
 * A channel history entry that holds an author, a caption label, one boolean flag and a type
 * index; live also answers isIncomingMessage. The only int property is key 3: getFlag,
 * hasIntProperty and setIntProperty each act on key 3 alone. The full constructor stamps the entry
 * with the device time and the proxy's next id.
 */
package app.history2;

import app.channel.BaseChannelUser;
import app.chat.AppServices;
import app.contacts.model.ChannelUser;
import app.core.ServerClock;

public final class ChannelItem extends BaseItem {
    private final boolean live;
    private ChannelUser source;
    private String label;
    private boolean flag;
    private int index;

    public ChannelItem(boolean live) {
        this.live = live;
        this.enabled = true;
    }

    public ChannelItem(boolean live, String title, BaseChannelUser channelMember, String label, boolean flag, int index) {
        // Time comes from the device clock and the id from the proxy's nextId, both taken at
        // construction.
        super(ServerClock.getDeviceTime(), true, AppServices.getProxy().nextId());
        this.live = live;
        this.title = title;
        this.enabled = true;
        this.source = channelMember;
        this.label = label;
        this.flag = flag;
        this.index = index;
    }

    @Override
    public final int getFlag(int i) {
        if (i != 3) {
            return 0;
        }
        // Any key other than 3 reads 0. Key 3 reads 1 or 0 from the flag.
        return this.flag ? 1 : 0;
    }

    @Override
    public final String getCaption() {
        return this.label;
    }

    @Override
    public final int getType() {
        return this.index;
    }

    @Override
    public final boolean hasIntProperty(int i) {
        return i == 3;
    }

    @Override
    public final void setContentType(String str) {
        this.label = str;
    }

    public final void setIndex(int i) {
        this.index = i;
    }

    @Override
    public final void setIntProperty(int type, int value) {
        if (type == 3) {
            // Any non-zero value sets the flag, and every other key is ignored.
            this.flag = value != 0;
        }
    }

    @Override
    public final ChannelUser getAuthor() {
        return this.source;
    }

    @Override
    public final int getReadCount() {
        return 4;
    }

    @Override
    public final boolean isLive() {
        return this.live;
    }

    /** The same flag: whether the entry was received (the history index stores it under this name). */
    @Override
    public final boolean isIncomingMessage() {
        return this.live;
    }

    public final boolean isFlagged() {
        return this.flag;
    }

    @Override
    public final void setSource(ChannelUser channelUser) {
        this.source = channelUser;
    }
}
