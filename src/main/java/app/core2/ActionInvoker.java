package app.core2;

import app.bluetooth.BleConnection;

/**
 * Forwards the listener passed to invoke, together with owner, to notifyConnected. The argument
 * must be a ConnectionListener.
 */
public final class ActionInvoker implements kotlin.jvm.functions.Function1 {
	public final BluetoothAudioManager owner;

	@Override
	public final Object invoke(Object o) {
		BluetoothAudioManager.notifyConnected(owner, (BleConnection.ConnectionListener)o);
		return null;
	}

	public ActionInvoker(BluetoothAudioManager owner) {
		super();
		this.owner = owner;
	}
}
