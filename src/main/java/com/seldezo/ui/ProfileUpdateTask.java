package com.seldezo.ui;

import app.channel.Channel2;
import app.contacts.model.ChannelType;
import app.util2.BooleanHolder;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The channel type and password flag are read when run, not when built, while the description is
 * fixed at construction. A channel type that is not a ChannelType throws on the cast.
 */
public final class ProfileUpdateTask implements Runnable {
    public final Channel2 controller;
    public final AtomicReference<ChannelType> source;
    public final BooleanHolder status;
    public final String name;

    public ProfileUpdateTask(Channel2 channel2, AtomicReference<ChannelType> profileSource, BooleanHolder booleanHolder, String str) {
        this.controller = channel2;
        this.source = profileSource;
        this.status = booleanHolder;
        this.name = str;
    }

    @Override
    public final void run() {
        Channel2 controller = this.controller;
        AtomicReference<ChannelType> source = this.source;
        BooleanHolder status = this.status;
        String name = this.name;

        int i = ProfileActivity.LAYOUT_FLAGS;

        controller.setChannelType(source.get());
        controller.setPasswordProtected(status.getFlag());
        controller.setDescription(name);
    }
}
