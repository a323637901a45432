package app.core2;

/**
 * Runs requestStopScan for parent. The flag is always false.
 */
final class StopTask extends SafeRunnable {
	final MenuBuilder parent;
	final boolean enabled;

	@Override
	public final void doWork() {
		MenuBuilder.requestStopScan(parent, enabled);
	}

	StopTask(MenuBuilder parent) {
		super();
		this.parent = parent;
		this.enabled = false;
	}
}
