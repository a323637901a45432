package app.core2;

import app.bluetooth.BleConnection;

/**
 * Forwards the listener passed to invoke, with owner and the captured state, to
 * notifyStateUpdated.
 */
public final class ActionInvoker4 implements kotlin.jvm.functions.Function1 {
	public final BluetoothAudioManager owner;
	public final BleConnection.State callback;

	@Override
	public final Object invoke(Object o) {
		BluetoothAudioManager.notifyStateUpdated(owner, this.callback, (BleConnection.ConnectionListener)o);
		return null;
	}

	public ActionInvoker4(BluetoothAudioManager owner, BleConnection.State callback) {
		super();
		this.owner = owner;
		this.callback = callback;
	}
}
