/*
 * A channel entry whose only string property is its label, under key 0. getString,
 * hasRequiredProperty and setStringProperty each act on key 0 alone, and getString returns null
 * for any other key. live is fixed at construction, and the full constructor stamps the device
 * time and the proxy's next id.
 */
package app.history2;

import app.channel.BaseChannelUser;
import app.chat.AppServices;
import app.contacts.model.ChannelUser;
import app.core.ServerClock;

public final class TitledItem extends BaseItem {
    private final boolean live;
    private String label;
    private ChannelUser source;

    public TitledItem(boolean live) {
        this.live = live;
        this.enabled = true;
    }

    public TitledItem(boolean live, String title, BaseChannelUser channelMember, String label) {
        super(ServerClock.getDeviceTime(), true, AppServices.getProxy().nextId());
        this.live = live;
        this.title = title;
        this.enabled = true;
        this.source = channelMember;
        this.label = label;
    }

    @Override
    public final String getString(int i) {
        if (i != 0) {
            return null;
        }
        return this.label;
    }

    @Override
    public final boolean hasRequiredProperty(int i) {
        return i == 0;
    }

    public final String getLabel() {
        return this.label;
    }

    @Override
    public final boolean isLive() {
        return this.live;
    }

    @Override
    public final ChannelUser getAuthor() {
        return this.source;
    }

    @Override
    public final int getReadCount() {
        // A constant read count of 2048, where ChannelItem reports 4.
        return 2048;
    }

    @Override
    public final void setSource(ChannelUser channelUser) {
        this.source = channelUser;
    }

    @Override
    public final void setStringProperty(int i, String str) {
        if (i == 0) {
            this.label = str;
        }
    }
}
