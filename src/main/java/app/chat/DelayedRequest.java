/*
 * Progress listener for a sync. Each progress callback posts a task to the client that calls
 * SessionManager.onBlockChannelTimeout with the five values captured at construction, and
 * completion is forwarded to SyncNotifier.notifyChanged.
 */
package app.chat;

import contacts.ContactList;
import app.ui.SyncController;
import app.ui.SyncNotifier;
import app.util2.SortedObjectList;

/**
 * 进度监听器：进度回调时向控制器投递任务
 */
public final class DelayedRequest implements SyncController.ProgressListener {

	public DelayedRequest(SessionManager client, String contactName, ContactList contactType,
						   String message, SortedObjectList imageIds) {
		this.client = client;
		this.channel = contactName;
		this.info = contactType;
		this.password = message;
		this.options = imageIds;
	}

	public final SessionManager client;
	public final String channel;
	public final ContactList info;
	public final String password;
	public final SortedObjectList options;

	@Override
	public final void onProgress(long progress) {
		// The progress value is ignored, and every call posts another task.
		client.postTask(() -> SessionManager.onBlockChannelTimeout(client, channel, info, password, options));
	}

	@Override
	public final void onComplete(long progress) {
		SyncNotifier.notifyChanged(this, progress);
	}
}
