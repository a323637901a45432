/*
 * A SafeRunnable whose doWork calls BleButtonManager.startScanning with the stored manager and
 * flag.
 */
package app.core2;

final class StartTask extends SafeRunnable {
	final BleButtonManager parent;
	final boolean enabled;

	@Override
	public final void doWork() {
		BleButtonManager.startScanning(parent, enabled);
	}

	StartTask(BleButtonManager parent, boolean enabled ) {
		super();
		this.parent = parent;
		this.enabled = enabled;
	}
}
