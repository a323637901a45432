/*
 * Tracks a route made of a contact, a subchannel name, a channel-user copy and the screen it came
 * from. evaluate swaps in all four when any of them differs and returns an Outcome flagging the
 * change together with the earlier contact. The constructors, and copy through them, start from
 * ScreenId.None and run evaluate. check and evaluate compare subchannels ignoring case, whereas
 * sameRouteAs compares them exactly and compares contacts through sameAs.
 */
package app.chat;

import app.contacts.model.ChannelUser;
import app.channel.LinkedChatItem;
import app.channel.BaseChannelUser;
import app.channel.ChatEntry;
import app.contacts.model.Contact;
import app.contacts.model.ContactChannel;
import app.contacts.model.RoleFlag;
import app.core2.ImageUtils;
import app.ui.ScreenId;
import app.util2.StringUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Holds the current channel, subchannel and channel user.
 */
public final class ChannelRef implements ContactChannel
{
	public Contact getRawChannel() {return channel;}

	@Override
	public final Contact getContact()
	{
		if (channel == null) return null;
		// An inactive contact is reported as null here, while getRawChannel returns it regardless.
		return (channel.isActiveNow() ? channel : null);
	}

	@Override
	@NonNull
	public final ScreenId getSource() {return source;}

	@Override
	public final BaseChannelUser getChannelUser() {return info;}

	@Override
	public final int getPriority() {return (info != null ? info.getRoleBits() : 0);}

	@Override
	public final boolean isSameAs(ContactChannel other) {
		// Uses the other side's getContact, so an inactive contact there compares as null.
		return other != null &&
			 check(other.getContact(), other.getSubchannel(), other.getChannelUser());
	}

	public final boolean check(Contact current, String button, ChannelUser user)
	{
		return (channel == current
			&& StringUtils.compareIgnoreCase(subchannel, button) == 0
			&& BaseChannelUser.isSameUser(info, user));
	}

	@Override
	public final boolean isValid() {return (channel != null);}

	@Override
	public final boolean isAllowed() {
		// True only for a channel-kind contact with a non-empty subchannel or a user.
		return (channel != null && channel.getKind() == ChatEntry.KIND_CHANNEL
		 && (!ImageUtils.isEmpty(subchannel) || info != null));
	}
	
	@Nullable
	@Override
	public final String getSubchannel()
	{
		// A null subchannel is reported as an empty string.
		return (subchannel != null ? subchannel : "");
	}

	public final boolean matchesSubchannel(String name)
	{
		return (StringUtils.compareIgnoreCase(name, subchannel) == 0);
	}
	
	@Override
	public final String getReason()
	{
		return (info != null ? info.getName() : null);
	}

	/**
	 * Returns a deep copy of the current instance.
	 */
	public final ChannelRef copy() {
		ChannelRef c = new ChannelRef(channel, subchannel, info);
		// The constructor resets source to None, so source is copied afterwards.
		c.source = source;
		return c;
	}

	public final void addParticipant(@NonNull String alias, RoleFlag role)
	{
		// Roles change only when the held user carries the given alias.
		if (info != null && info.hasName(alias))
			info.addRole(role);
	}

	public final void removeParticipant(@NonNull String alias, RoleFlag role)
	{
		if (info != null && info.hasName(alias))
			info.removeRole(role);
	}

	@NonNull
	@Override
	public final synchronized Outcome evaluate(Contact current, String button,
		ChannelUser user, @NonNull ScreenId region) {
		Contact caller = channel;
		// Here dirty is true when the users match. A null user clears info, a matching user keeps
		// the existing object, and any other user is rebuilt as a new full user. Example: same
		// contact, same user and same region with subchannel Main against main returns
		// Outcome(false, channel) and changes nothing.
		boolean dirty = BaseChannelUser.isSameUser(info, user);
		if (caller != current || StringUtils.compareIgnoreCase(subchannel, button) != 0
			|| !dirty || region != source)
		{
			caller = channel;
			channel = current;
			source = region;
			subchannel = button;
			if (user == null) info = null;
			else if (!dirty)
				info = (LinkedChatItem) BaseChannelUser.createFullUser(
					user.getName(), user.getNick(), user.getRoleBits(), user.getStatus(),
					user.getProfile(), user.getTitle());
			return new Outcome(true, caller);
		}
		else return new Outcome(false, channel);
	}

	@NonNull
	@Override
	public final String toString() {
		if (channel == null)
			return "<empty>";
		StringBuilder b = new StringBuilder(channel.toString());
		if (subchannel != null || info != null)
		{
			// Formats as contact / subchannel / user, writing <no subchannel> when only the user
			// is set.
			b.append(" / ").append(subchannel != null ? subchannel : "<no subchannel>");
			if (info != null) b.append(" / ").append(info);
		}
		return b.toString();
	}

	public ChannelRef(Contact conversation, String message, BaseChannelUser user) {
		source = ScreenId.None;
		evaluate(conversation, message, user, source);
	}

	public ChannelRef() {source = ScreenId.None;}

	public static boolean sameRouteAs(@Nullable final ChannelRef a,
	 @Nullable final ChannelRef b)
	{
		if (a == b) return true;
		if (a == null || b == null) return false;
		Contact lastChannel = a.channel, newChannel = b.channel;
		// Different contact references still match when sameAs accepts them, and getSubchannel
		// makes null and empty subchannels equal.
		if (lastChannel != newChannel
			&& (lastChannel == null || !lastChannel.sameAs(newChannel)))
				return false;
		if (StringUtils.compare(a.getSubchannel(), b.getSubchannel()) != 0)
			return false;
		return BaseChannelUser.isSameUser(a.info, b.info);
	}

	// ---------- implementation ---------
	private Contact channel;
	private String subchannel;
	private LinkedChatItem info;
	@NonNull private ScreenId source;
}
