/*
 * Applies profile edits to a channel when run, writing the type, then the password flag, then the
 * description.
 */
package com.seldezo.ui;

import app.channel.Channel2;
import app.contacts.model.ChannelType;
import app.util2.BooleanHolder;
import java.util.concurrent.atomic.AtomicReference;

public final class ProfileUpdateTask implements Runnable {
    public final Channel2 channel;
    /**
     * The type and flag are held through a reference and a holder, so their values are read when
     * run executes, not at construction; the description string is fixed at construction.
     */
    public final AtomicReference<ChannelType> channelType;
    public final BooleanHolder passwordProtected;
    public final String description;

    public ProfileUpdateTask(Channel2 channel, AtomicReference<ChannelType> channelType, BooleanHolder passwordProtected, String description) {
        this.channel = channel;
        this.channelType = channelType;
        this.passwordProtected = passwordProtected;
        this.description = description;
    }

    @Override
    public final void run() {
        Channel2 channel = this.channel;
        AtomicReference<ChannelType> channelType = this.channelType;
        BooleanHolder passwordProtected = this.passwordProtected;
        String description = this.description;


        channel.setChannelType(channelType.get());
        channel.setPasswordProtected(passwordProtected.getFlag());
        channel.setDescription(description);
    }
}
