package app.core2;

/**
 * Runs startScanning for parent with the flag captured at construction.
 */
final class StartTask extends SafeRunnable {
	final MenuBuilder parent;
	final boolean enabled;

	@Override
	public final void doWork() {
		MenuBuilder.startScanning(parent, enabled);
	}

	StartTask(MenuBuilder parent, boolean enabled ) {
		super();
		this.parent = parent;
		this.enabled = enabled;
	}
}
