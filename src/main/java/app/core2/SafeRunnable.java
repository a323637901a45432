package app.core2;

import app.ui.AppServices;

/**
 * Any throwable from doWork is logged and reported, and never propagates out of run().
 */
public abstract class SafeRunnable implements Runnable {
	@Override
	public final void run() {
		try {
			doWork();
		} catch (Throwable ex) {
			AppServices.getLogSink().error("Caught uncrashable throwable", ex);
			AppServices.getErrorReporter().report(ex);
		}
	}

	public abstract void doWork();
}
