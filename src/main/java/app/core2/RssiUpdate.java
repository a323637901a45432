/*
 * A Runnable that delivers the stored text to each TextListener from
 * BleButtonManager.getScanObservers for the stored manager, in iteration order.
 */
package app.core2;

import app.bluetooth.TextListener;

import java.util.Iterator;

public final class RssiUpdate implements Runnable {
	public final BleButtonManager dispatcher;
	public final String text;

	@Override
	public final void run() {
		BleButtonManager dispatcher = this.dispatcher;
		String text = this.text;
		Iterator iterator = BleButtonManager.getScanObservers(dispatcher).iterator();
		while (iterator.hasNext()) {
			TextListener listener = (TextListener)iterator.next();
			listener.onText(text);
		}
	}

	public RssiUpdate(BleButtonManager dispatcher, String text) {
		super();
		this.dispatcher = dispatcher;
		this.text = text;
	}
}
