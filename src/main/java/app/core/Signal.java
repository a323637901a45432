/*
 * A boolean flag paired with this object's monitor, used to wait for and wake threads. Only the
 * synchronized methods take the monitor themselves. wake and waitBriefly must be called while the
 * caller holds it; otherwise the monitor exception is swallowed and nothing happens.
 */
package app.core;

public class Signal {
	private boolean signaled;

	public final void set() {
		this.signaled = true;
	}

	public final synchronized void wakeAll() {
		try {
			this.notifyAll();
		} catch (Throwable ignored) {
		}

	}

	public final void wake() {
		try {
			this.notifyAll();
		} catch (Throwable ignored) {
		}

	}

	/**
	 * A timeout of 0 waits until notified; interrupts end the wait silently.
	 */
	public final synchronized void awaitTimeout(long timeout) {
		try {
			this.wait(timeout);
		} catch (Throwable ignored) {
		}

	}

	public final boolean isSet() {
		return this.signaled;
	}

	public final void clearUnlocked() {
		this.signaled = false;
	}

	public final synchronized void clear() {
		this.signaled = false;
	}

	public final synchronized void setAndWake() {
		this.signaled = true;

		try {
			this.notifyAll();
		} catch (Throwable ignored) {
		}

	}

	public final void waitBriefly() {
		try {
			this.wait(500L);
		} catch (Throwable ignored) {
		}

	}
}
