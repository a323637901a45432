/*
 * A shared click handler for a channel row's button that either requests a join or hands the
 * channel to the client's remove handler, depending on the channel's status.
 */
package com.seldezo.ui;

import app.channel.ChatEntry;
import app.channel.Channel2;
import app.chat.ChatProvider;

import android.view.View;

import java.util.Objects;

public final class ChannelTagClickListener implements View.OnClickListener
{
	@Override
	public final void onClick(View view)
	{
		ChatEntry item = (ChatEntry)view.getTag();
		// The button's tag holds the row item, and only items of kind 1 are treated as channels.
		if ((item == null) || (item.getKind() != 1))
			return;

		Channel2 channel = (Channel2)item;
		// Status 0 sends a join request and status 2 calls handleRemove. Any other status does
		// nothing.
		switch (channel.getStatus()) {
			case 0:
				ChatProvider.getChat().requestJoin(channel.getName(), false);
				break;
			case 2:
				Objects.requireNonNull(SeldezoBaseApplication.getInstance());
				ClientHolder.getClient().handleRemove(channel, false);
				break;
		}
	}

	private ChannelTagClickListener()
	{
	}

    public static final ChannelTagClickListener instance = new ChannelTagClickListener();
}
