/*
 * Defers one of two SessionManager static calls behind a Runnable: kind 0 attaches a listener, and
 * every other kind reports a failed invitation removal. The two untyped arguments are cast at run
 * time, so they must match the chosen kind.
 */
package app.chat;

import analytics.ContactEvent;
import app.channel.Channel2;

/**
 * Runs one of two controller calls, selected by the task kind.
 */
public final class ServiceTask implements Runnable
{
	@Override
	public final void run()
	{
		switch (kind)
		{
			case 0:
				SessionManager.attachListener(service, (ContactEvent.Source)arg0, (Channel2)arg1);
				break;
			default:
				SessionManager.onInvitationRemoveFailed(service, (InviteListCommand)arg0, (String)arg1);
				break;
		}
	}

	private final SessionManager service;
	private final Object arg0;
	private final Object arg1;
	private final int kind;

	public ServiceTask(SessionManager service, Object arg0, Object arg1, int kind)
	{
		this.kind = kind;
		this.service = service;
		this.arg0 = arg0;
		this.arg1 = arg1;
	}
}
