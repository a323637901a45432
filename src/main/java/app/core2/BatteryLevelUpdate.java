/*
 * A Runnable that, when run, hands the stored text to each TextListener returned by
 * BleButtonManager.getScanObservers for the stored manager.
 */
package app.core2;

import app.bluetooth.TextListener;

import java.util.Iterator;

public final class BatteryLevelUpdate implements Runnable {
	public final BleButtonManager notifier;
	public final String text;

	@Override
	public final void run() {
		BleButtonManager notifier = this.notifier;
		String text = this.text;
		Iterator iterator = BleButtonManager.getScanObservers(notifier).iterator();
		while (iterator.hasNext()) {
			TextListener listener = (TextListener)iterator.next();
			listener.onText(text);
		}
	}

	public BatteryLevelUpdate(BleButtonManager notifier, String text) {
		super();
		this.notifier = notifier;
		this.text = text;
	}
}
