package app.core2;

import app.bluetooth.BleConnection;

/**
 * Forwards the listener passed to invoke, with owner and the captured state, to
 * notifyStateChanging.
 */
public final class ActionInvoker2 implements kotlin.jvm.functions.Function1 {
	public final BluetoothAudioManager owner;
	public final BleConnection.State callback;

	@Override
	public final Object invoke(Object o) {
		BluetoothAudioManager.notifyStateChanging(owner, this.callback, (BleConnection.ConnectionListener)o);
		return null;
	}

	public ActionInvoker2(BluetoothAudioManager owner, BleConnection.State callback) {
		super();
		this.owner = owner;
		this.callback = callback;
	}
}
