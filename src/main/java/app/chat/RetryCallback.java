/*
 * Listens to sync progress for one contact list entry. Progress queues the untrusted-timeout
 * handling on the controller, and completion is passed to SyncNotifier with the session.
 */
package app.chat;

import contacts.ContactList;
import app.ui.SyncController;
import app.ui.SyncNotifier;

public final class RetryCallback implements SyncController.ProgressListener {
	
	public RetryCallback(SessionManager controller, String accountId, ContactList directory, String role) {
		this.controller = controller;
		// Holds the accountId constructor argument under this field name.
		this.contactName = accountId;
		this.contacts = directory; 
		this.tag = role;
	}
	
	public final SessionManager controller;
	public final String contactName;
	public final ContactList contacts;
	public final String tag;

	@Override
	public void onProgress(long session) {
		// The handler runs through controller.postTask rather than here, using the values captured
		// at construction.
		controller.postTask(() -> SessionManager.runIgnoreUntrustedTimeout(controller, contactName, contacts, tag));
	}
	
	@Override
	public void onComplete(long session) {
		SyncNotifier.notifyChanged(this, session);
	}
}
