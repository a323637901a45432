/*
 * Deferred call into SessionManager whose target depends on which constructor built it. Kind 0
 * reports an unmute failure with an EditMutedListRequest, and kind 1 reports a mute timeout with a
 * SortedObjectList.
 */
package app.chat;

import contacts.ContactList;
import app.util2.SortedObjectList;

/**
 * 服务任务
 */
public final class ServiceTask3 implements Runnable {
	public ServiceTask3(SessionManager client,
						EditMutedListRequest sender, String message,
						ContactList info, String password) {
		kind = 0;
		this.client = client;
		this.id = message;
		this.info = info;
		this.data = password;
		this.payload = sender;
	}

	public ServiceTask3(SessionManager client, String message,
						ContactList info, String password,
						SortedObjectList value) {
		kind = 1;
		this.client = client;
		this.id = message;
		this.info = info;
		this.data = password;
		this.payload = value;
	}

	@Override
	public final void run() {
		switch_0:
		switch (kind) {
			case 0:
				SessionManager.onUnmuteFailed(client, (EditMutedListRequest) payload, id, info, data);
				break switch_0;

			default:
				SessionManager.onMuteTimeout(client, id, info, data, (SortedObjectList) payload);
				break switch_0;
		}
	}

	public final int kind;
	public final SessionManager client;
	/**
	 * payload holds either type, and kind decides the cast in run. The two always match because
	 * kind is final and set only by the constructors.
	 */
	public final Object payload;
	public final String id;
	public final ContactList info;
	public final String data;
}
