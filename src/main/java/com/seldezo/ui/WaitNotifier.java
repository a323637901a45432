/*
 * Wakes every thread waiting on its own monitor when run, ignoring any error.
 */
package com.seldezo.ui;

final class WaitNotifier implements Runnable {
	@Override
	public final void run() {
		synchronized (this) {
			try {
				notifyAll();
			} catch (Throwable ignored) {
			}
			return;
		}
	}
}
