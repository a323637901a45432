/*
 * Runs doWork so that any Throwable is logged and sent to diagnostics instead of escaping run.
 */
package app.core2;

import app.ui.AppGlobals;


public abstract class SafeRunnable implements Runnable {
	@Override
	public final void run() {
		try {
			doWork();
		} catch (Throwable ex) {
			AppGlobals.getLogSink().error("Caught uncrashable throwable", ex);
			AppGlobals.getDiagnostics().logException(ex);
		}
	}

	public abstract void doWork();
}
