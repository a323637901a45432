/*
 * A Kotlin Function1 that passes the stored owner and the ConnectionListener it receives to
 * BluetoothAudioManager.notifyConnected, returning null.
 */
package app.core2;

import app.bluetooth.BleConnection;

public final class ConnectedStateNotifier implements kotlin.jvm.functions.Function1 {
	public final BluetoothAudioManager owner;

	@Override
	public final Object invoke(Object o) {
		BluetoothAudioManager.notifyConnected(owner, (BleConnection.ConnectionListener)o);
		return null;
	}

	public ConnectedStateNotifier(BluetoothAudioManager owner) {
		super();
		this.owner = owner;
	}
}
