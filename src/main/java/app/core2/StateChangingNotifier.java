package app.core2;

import app.bluetooth.BleConnection;

/**
 * Forwards the listener passed to invoke, with owner and the captured state, to
 * notifyStateChanging.
 */
public final class StateChangingNotifier implements kotlin.jvm.functions.Function1 {
	public final BluetoothAudioManager owner;
	public final BleConnection.State previous;

	@Override
	public final Object invoke(Object o) {
		BluetoothAudioManager.notifyStateChanging(owner, this.previous, (BleConnection.ConnectionListener)o);
		return null;
	}

	public StateChangingNotifier(BluetoothAudioManager owner, BleConnection.State previous) {
		super();
		this.owner = owner;
		this.previous = previous;
	}
}
