/*
 * Wraps one of three deferred calls as a Runnable: run() uses kind to choose which static method
 * to call, and casts target and argument to the types that branch expects.
 */
package app.chat;

import android.widget.Spinner;

import app.channel.Channel2;

import com.seldezo.ui.TalkOptionsMenu;

public final class ActionTask implements Runnable
{
	public final Object target;
	public final int kind;
	public final Object argument;

	public ActionTask( Object target, Object argument, int kind )
	{
		this.kind = kind;
		this.target = target;
		this.argument = argument;
	}

	@Override
	public final void run()
	{
		switch ( kind )
		{
			case 0:
				MessageManager.onOutgoingReady( (MessageManager)target, (OutgoingMessage)argument );
				return;
			case 1:
				SessionManager.restoreChannel( (SessionManager)target, (Channel2)argument );
				return;
			// Any kind other than 0 or 1 lands here, so target and argument must then be a
			// TalkOptionsMenu and a Spinner.
			default:
				TalkOptionsMenu.restoreSpinnerListener( (TalkOptionsMenu)target, (Spinner)argument );
		}
	}
}
