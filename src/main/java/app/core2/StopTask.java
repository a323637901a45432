package app.core2;

/**
 * Runs stopScanningFor for parent. The flag is always false.
 */
final class StopTask extends SafeRunnable {
	final BleButtonManager parent;
	final boolean enabled;

	@Override
	public final void doWork() {
		BleButtonManager.stopScanningFor(parent, enabled);
	}

	StopTask(BleButtonManager parent) {
		super();
		this.parent = parent;
		this.enabled = false;
	}
}
