package app.chat;

import app.channel.Channel;
import app.channel.InvitedChannel;
import app.channel.InviteCode;
import app.core2.ArrayList2;
import app.core2.ImageUtils;
import app.util2.SortedObjectList;
import app.util2.StringUtils;

import org.json.JSONObject;

/**
 * Notifies a system channel about the changes in a list of invites.
 */
public class InviteListCommand extends SubscribeTask2 {

	/**
	 * Creates a command.
	 * @param controller - The client controller
	 * @param command - The value of the command attribute
	 * @param added - An optional list of added items
	 * @param removed - An optional list of removed items
	 * @return The command, immediately initialized to be sent
	 */
	private static InviteListCommand buildList(SessionManager controller, String command, SortedObjectList added, SortedObjectList removed) {
		// Builds one command that reports both lists. Null entries and entries that are not
		// Channel, InvitedChannel or InviteCode are skipped without notice. Null or empty lists
		// leave their JSON list null.
		InviteListCommand cmd = new InviteListCommand(controller);
		ArrayList2 json_added = null;
		if ((added != null) && !added.empty()) {
			json_added = new ArrayList2();
			json_added.ensureCapacity(added.size());
			for (int i = 0; i < added.size(); i++) {
				Object o = added.get(i);
				if (o != null) {
					if (o instanceof Channel) {
						Channel c = (Channel)o;
						json_added.add(c.toJson());
					}
					else
						if (o instanceof InvitedChannel) {
							InvitedChannel c = (InvitedChannel)o;
							json_added.add(c.toJson());
						}
						else
							if (o instanceof InviteCode) {
								InviteCode c = (InviteCode)o;
								json_added.add(c.toJson());
							}
				}
			}
		}
		ArrayList2 json_removed = null;
		if ((removed != null) && !removed.empty()) {
			json_removed = new ArrayList2();
			json_removed.ensureCapacity(removed.size());
			for (int i = 0; i < removed.size(); i++) {
				Object o = removed.get(i);
				if (o != null) {
					if (o instanceof Channel) {
						Channel c = (Channel)o;
						json_removed.add(c.toJson());
					}
					else
						if (o instanceof InvitedChannel) {
							InvitedChannel c = (InvitedChannel)o;
							json_removed.add(c.toShortJson());
						}
						else
							if (o instanceof InviteCode) {
								InviteCode c = (InviteCode)o;
								json_removed.add(c.toPartialJson());
							}
				}
			}
		}
		// The outer command is always "edit_list", and the list name goes in as its "name". The
		// result is null when neither list produced any entries.
		cmd.pendingChunks = (ArrayList2)buildCommands("edit_list", command, "add", "rem", json_added, json_removed);
		cmd.sendNextChunk();
		return cmd;
	}

	/**
	 * Splits the items into complete JSON objects that each stay within 65536 chars and encodes
	 * each one as UTF-8. The limit counts chars, not bytes. String items are quoted, and other
	 * items are used as their toString(). Null items are skipped. Returns null when both lists are
	 * null or empty.
	 */
	static SortedObjectList buildCommands(String command, String name, String add_list, String rem_list, SortedObjectList added, SortedObjectList removed) {
		ArrayList2 result = null;
		int added_count = (added != null) ? added.size() : 0;
		int removed_count = (removed != null) ? removed.size() : 0;
		if ((added_count + removed_count) > 0) {
			result = new ArrayList2();
			StringBuffer buf = null;

			// Building "add" part
			if (added_count > 0) {
				Object ito;
				for (int i = 0; i < added_count; i++) {
					ito = added.get(i);
					if (ito != null) {
						String item;
						if (ito instanceof String)
							item = JSONObject.quote((String)ito);
						else
							item = ito.toString();
						if (buf != null) {
							// The 3 reserves room for the "," and the closing "]}". For example,
							// 65530 + 4 + 3 = 65537 is over the limit, so the chunk is closed and
							// the item starts a new one.
							if ((buf.length() + item.length() + 3) > 65536) {
								result.add(StringUtils.toUtf8Bytes(buf.append("]}").toString()));
								buf = null;
							}
						}
						if (buf == null) {
							buf = new StringBuffer();
							buf.append("{\"");
							buf.append("command");
							buf.append("\":\"");
							buf.append(command);
							buf.append("\",\"");
							// The "name" key is written only when the name is non-empty.
							if (!ImageUtils.isEmpty(name)) {
								buf.append("name");
								buf.append("\":\"");
								buf.append(name);
								buf.append("\",\"");
							}
							buf.append(add_list);
							buf.append("\":[");
						}
						else
							buf.append(",");
						buf.append(item);
					}
				}
				// This closes only the add array. The object stays open so the rem array can share
				// the chunk.
				if (buf != null)
					buf.append("]");
			}

			// Building "rem" part
			if (removed_count > 0) {
				String item;
				Object ito;
				for (int i = 0; i < removed_count; i++) {
					ito = removed.get(i);
					if (ito != null) {
						if (ito instanceof String)
							item = JSONObject.quote((String)ito);
						else
							item = ito.toString();
						if (buf != null) {
							// On the first removed slot, a buffer left over from the add part gets
							// the rem key if the key and the first item fit. Otherwise the
							// add-only chunk is closed with "}".
							if (i == 0) {
								// This is the add chunk plus 2 + key + 3 + item + 2 for the
								// closing "]}".
								if ((buf.length() + ",\"".length() + rem_list.length() + "\":[".length() + item.length() + "]}".length()) > 65536) {
									result.add(StringUtils.toUtf8Bytes(buf.append("}").toString()));
									buf = null;
								}
								else {
									buf.append(",\"");
									buf.append(rem_list);
									buf.append("\":[");
								}
							}
							else {
								if ((buf.length() + item.length() + 3) > 65536) {
									result.add(StringUtils.toUtf8Bytes(buf.append("]}").toString()));
									buf = null;
								}
							}
						}
						if (buf == null) {
							buf = new StringBuffer();
							buf.append("{\"");
							buf.append("command");
							buf.append("\":\"");
							buf.append(command);
							buf.append("\",\"");
							if (!ImageUtils.isEmpty(name)) {
								buf.append("name");
								buf.append("\":\"");
								buf.append(name);
								buf.append("\",\"");
							}
							buf.append(rem_list);
							buf.append("\":[");
						}
						else
							if (i != 0)
								buf.append(",");
						buf.append(item);
					}
				}
				if (buf != null)
					buf.append("]");
			}

			// Building finish
			if (buf != null)
				result.add(StringUtils.toUtf8Bytes(buf.append("}").toString()));
		}
		return result;
	}

	/**
	 * Command constructor.
	 * @param server - The client controller
	 */
	InviteListCommand(SessionManager server) {
		super(server);
	}

	/**
	 * A command to notify the system channel about the change in the outgoing channel invitations list.
	 * @param controller - The client controller
	 * @param added - An optional list of added channel invites
	 * @param removed - An optional list of removed channel invites
	 * @return The initialized command
	 */
	public static InviteListCommand outgoingChannelInviteList(SessionManager controller, SortedObjectList added, SortedObjectList removed) {
		return buildList(controller, "outgoing_channel_invite_list", added, removed);
	}

	/**
	 * A command to notify the system channel about the change in the outgoing contact invitations list.
	 * @param controller - The client controller
	 * @param added - An optional list of added contact invites
	 * @param removed - An optional list of removed contact invites
	 * @return The initialized command
	 */
	public static InviteListCommand outgoingContactInviteList(SessionManager controller, SortedObjectList added, SortedObjectList removed) {
		return buildList(controller, "outgoing_contact_invite_list", added, removed);
	}

	/**
	 * A command to notify the system channel about a channel removed from the blocked channels list.
	 * @param controller - The client controller
	 * @param channel - The removed channel
	 * @return The initialized command
	 */
	public static InviteListCommand blockedChannelsList(SessionManager controller, Channel channel) {
		// The single channel is sent as the whole removed list, with nothing added.
		return buildList(controller, "blocked_channels_list", null, new ArrayList2(channel));
	}

	/**
	 * A command to notify the system channel about changes in the blocked channels list.
	 * @param controller - The client controller
	 * @param added - The optional channel being added to the list
	 * @param removed - The optional list of channels being removed from the list
	 * @return The initialized command
	 */
	public static InviteListCommand blockedChannelsFiltered(SessionManager controller, Channel added, SortedObjectList removed) {
		return buildList(controller, "blocked_channels_list", (added != null) ? new ArrayList2(added) : null, removed);
	}

	/**
	 * A global notification of changes in user or channel invite lists.
	 * @param controller - The client controller
	 * @param added - An optional list of added items
	 * @param removed - An optional list of removed items
	 * @return The initialized command
	 */
	public static InviteListCommand inviteList(SessionManager controller, SortedObjectList added, SortedObjectList removed) {
		return buildList(controller, "invite_list", added, removed);
	}

	/**
	 * A command to notify about changes in the incoming contact invitations list.
	 * @param controller - The client controller
	 * @param added - An optional list of added contact invites
	 * @param removed - An optional list of removed contact invites
	 * @return The initialized command
	 */
	public static InviteListCommand incomingContactInviteList(SessionManager controller, SortedObjectList added, SortedObjectList removed) {
		return buildList(controller, "incoming_contact_invite_list", added, removed);
	}

	@Override
	protected final int getTimeout() {
		return 5000;
	}

	@Override
	protected final void logFailure(Request request, String failure) {
		// Only the most recent failure text is kept. getFailure returns null until one is logged.
		this.failure = failure;
	}

	private String failure;

	public final String getFailure() {
		return failure;
	}
}
