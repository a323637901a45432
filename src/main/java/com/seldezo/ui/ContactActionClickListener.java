/*
 * Handles taps on row action buttons, and kind picks one of two uses. Kind 0 reads the ChatEntry
 * stored as the tapped view's tag. If that entry is a channel that allows connecting, it either
 * hands the tap to the shared channel-tag listener or asks the client to connect by name,
 * depending on the binder's list mode. Any other kind passes the profile activity and a text
 * formatter to ProfileActivity.checkPath. The usersProvider field holds a Channel2 for kind 0 and
 * a TextFormatter otherwise.
 */
package com.seldezo.ui;

import android.view.View;

import app.channel.Channel2;
import app.channel.ChatEntry;

import app.chat.ChatProvider;

import java.util.Objects;

import app.language.TextFormatter;

public final class ContactActionClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object usersProvider;

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                {
                    // The target is cast to ContactListItemView, so for kind 0 it must be that
                    // subclass of ContactRowBinder.
                    ContactRowBinder binder = (ContactListItemView) this.target;
                    Channel2 channel = (Channel2) this.usersProvider;
                    Objects.requireNonNull(binder);
                    // The tag must be a ChatEntry or null, or the cast throws. A null tag, or a
                    // tag that is not a Channel2, fails the instanceof check and the tap does
                    // nothing.
                    ChatEntry tag = (ChatEntry) view.getTag();
                    if (tag instanceof Channel2) {
                        Channel2 tagged = (Channel2) tag;
                        // A channel with connecting disabled is ignored in every list mode.
                        if (!tagged.isConnectDisabled()) {
                            // The contact list connects a disconnected channel and disconnects a connected
                            // one (the button reads so), unless the bound channel is restricted.
                            // The add-channel list connects through the client with the channel object. Other
                            // types do nothing.
                            if (binder.listMode == ContactRowBinder.ListMode.CONTACT_LIST && channel.remainingRestrictionMs() <= 0) {
                                // This runs only after the bound channel's restriction has
                                // expired, meaning remainingRestrictionMs is zero or less. With
                                // 5000 ms still left in contact-list mode, the else-if is also
                                // false, so the tap is dropped.
                                ChannelTagClickListener.instance.onClick(view);
                            } else if (binder.listMode == ContactRowBinder.ListMode.ADD_CHANNEL) {
                                // Requires the application instance to exist before the client is
                                // used; a null instance throws here.
                                Objects.requireNonNull(SeldezoBaseApplication.getInstance());
                                // The tapped channel's name is used, not the bound channel's, and
                                // false is passed as the second argument.
                                ClientHolder.getClient().connectChannel(tagged.getName(), false);
                            }
                        }
                    }
                    return;
                }
            default:
                // For any kind other than 0, usersProvider must be a TextFormatter or the cast
                // throws.
                ProfileActivity.checkPath((ProfileActivity) this.target, (TextFormatter) this.usersProvider);
                return;
        }
    }

    public ContactActionClickListener(Object target, Object usersProvider, int kind) {
        this.kind = kind;
        this.target = target;
        this.usersProvider = usersProvider;
    }
}
