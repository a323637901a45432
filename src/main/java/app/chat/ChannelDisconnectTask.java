/*
 * Connect message carrying a channel_disconnect payload for the given title.
 */
package app.chat;

final class ChannelDisconnectTask extends ChannelConnectMessage
{
	public ChannelDisconnectTask(SessionManager controller, String title)
	{
		super(controller);
		payload = buildConnectPayload("channel_disconnect", title, null);
	}
}
