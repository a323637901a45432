/*
 * Stateless callback, shared through INSTANCE, that calls onError on the
 * BleConnection.ConnectionListener it is given and returns null.
 */
package app.core2;

import app.bluetooth.BleConnection;

import kotlin.jvm.functions.Function1;

public final class DisconnectAction implements Function1
{
	public static final DisconnectAction INSTANCE;

	private DisconnectAction()
	{
	}

	@Override
	public final Object invoke(Object obj)
	{
		((BleConnection.ConnectionListener)obj).onError();
		return null;
	}

	static
	{
		DisconnectAction a = new DisconnectAction();
		INSTANCE = a;
	}
}
