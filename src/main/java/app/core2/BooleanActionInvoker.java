/*
 * A Kotlin Function1 that calls onEnabledChanged with the stored flag on the ConnectionListener it
 * receives and returns null; any other argument type fails the cast.
 */
package app.core2;

import app.bluetooth.BleConnection;

public final class BooleanActionInvoker implements kotlin.jvm.functions.Function1 {
	public final boolean enabled;

	@Override
	public final Object invoke(Object o) {
		boolean enabled = this.enabled;
		((BleConnection.ConnectionListener)o).onEnabledChanged(enabled);
		return null;
	}

	public BooleanActionInvoker(boolean enabled) {
		super();
		this.enabled = enabled;
	}
}
