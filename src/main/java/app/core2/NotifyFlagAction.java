/*
 * Callback that stores a flag and text and, when invoked with a ConnectionListener, passes them to
 * its onConnected method, returning null.
 */
package app.core2;

import app.bluetooth.BleConnection;

import kotlin.jvm.functions.Function1;

public final class NotifyFlagAction implements Function1
{
	public NotifyFlagAction(boolean flag, String text)
	{
		this.flag = flag;
		this.text = text;
	}

	@Override
	public final Object invoke(Object obj)
	{
		((BleConnection.ConnectionListener)obj).onConnected(flag, text);
		return null;
	}

	public final String text;
	public final boolean flag;
}
