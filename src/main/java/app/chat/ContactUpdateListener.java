/*
 * Bridges sync progress to the chat session: each progress report calls
 * SessionManager.onMuteChanged with the stored session and name, and completion forwards this
 * listener and the value to SyncNotifier.notifyChanged.
 */
package app.chat;

import app.ui.SyncController;
import app.ui.SyncNotifier;

public final class ContactUpdateListener implements SyncController.ProgressListener {
	public final SessionManager session;
	public final String name;

	public ContactUpdateListener(SessionManager session, String str) {
		this.session = session;
		this.name = str;
	}

	@Override // app.ui.SyncController.ProgressListener
	public final void onProgress(long value) {
		SessionManager.onMuteChanged(this.session, this.name);
	}

	@Override // app.ui.SyncController.ProgressListener
	public final void onComplete(long value) {
		SyncNotifier.notifyChanged(this, value);
	}
}
