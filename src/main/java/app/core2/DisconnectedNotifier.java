/*
 * Callback that captures a flag and a text at construction and passes both to onDisconnected of
 * the ConnectionListener it is invoked with.
 */
package app.core2;

import app.bluetooth.BleConnection;

import kotlin.jvm.functions.Function1;

public final class DisconnectedNotifier implements Function1
{
	public DisconnectedNotifier(boolean flag, String text)
	{
		this.flag = flag;
		this.text = text;
	}

	@Override
	public final Object invoke(Object obj)
	{
		((BleConnection.ConnectionListener)obj).onDisconnected(flag, text);
		return null;
	}

	public final String text;
	public final boolean flag;
}
