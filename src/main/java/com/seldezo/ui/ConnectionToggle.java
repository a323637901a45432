package com.seldezo.ui;

import app.core2.TimerManager;

/**
 * A synchronized on/off switch that notifies the timer manager whenever its state changes.
 **/
final class ConnectionToggle
{
	public final void enable()
	{
		boolean flushNow = false;
		// The timer call happens only on a real state change, so repeated calls do nothing.
		synchronized (this) {
			// If enabled is false, set to true, and set a flag for enable actions
			if (!enabled) {
				enabled = true;
				flushNow = true;
			}
		}
		// Called outside the lock so the timer manager is never invoked while the lock is held.
		if (flushNow) {
			TimerManager.getInstance().pause();
		}
	}
	
	public final void disable()
	{
		boolean disableNow = false;
		synchronized (this) {
			// If enabled is true, but should be set false, mark the state for disable actions
			if (enabled) {
				enabled = false;
				disableNow = true;
			}
		}
		if (disableNow) {
			TimerManager.getInstance().flush();
		}
	}

	public final synchronized boolean isEnabled()
	{
		return enabled;
	}
	
	private boolean enabled;

}
