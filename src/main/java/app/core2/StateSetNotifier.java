package app.core2;

import app.bluetooth.BleConnection;

/**
 * Forwards the listener passed to invoke, with owner and the captured state, to notifyStateSet.
 */
public final class StateSetNotifier implements kotlin.jvm.functions.Function1 {
	public final BluetoothAudioManager owner;
	public final BleConnection.State previous;

	@Override
	public final Object invoke(Object o) {
		BluetoothAudioManager.notifyStateSet(owner, this.previous, (BleConnection.ConnectionListener)o);
		return null;
	}

	public StateSetNotifier(BluetoothAudioManager owner, BleConnection.State previous) {
		super();
		this.owner = owner;
		this.previous = previous;
	}
}
