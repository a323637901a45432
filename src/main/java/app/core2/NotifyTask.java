package app.core2;

import app.bluetooth.TextListener;

import java.util.Iterator;

/**
 * Delivers text to every scan observer of the menu reached through notifier. Each observer must be
 * a TextListener.
 */
public final class NotifyTask implements Runnable {
	public final MenuBuilder.ScanHandler.Notifier notifier;
	public final String text;

	@Override
	public final void run() {
		MenuBuilder.ScanHandler.Notifier notifier = this.notifier;
		String text = this.text;
		// The observers are read at run time, so only listeners registered when the task runs
		// receive the text.
		Iterator iterator = MenuBuilder.getScanObservers(notifier.scanHandler.menu).iterator();
		while (iterator.hasNext()) {
			TextListener listener = (TextListener)iterator.next();
			listener.onText(text);
		}
	}

	public NotifyTask(MenuBuilder.ScanHandler.Notifier notifier, String text) {
		super();
		this.notifier = notifier;
		this.text = text;
	}
}
