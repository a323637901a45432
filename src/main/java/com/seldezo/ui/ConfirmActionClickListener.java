/*
 * A dialog button handler that dismisses its dialog and then applies the chosen action to a
 * contact through the session. Action 1 deletes a channel, action 4 updates an ad hoc chat, and
 * any other action removes the item.
 */
package com.seldezo.ui;

import android.content.DialogInterface;

import app.channel.AdhocChat;
import app.channel.Channel2;
import app.chat.SessionManager;
import app.contacts.model.Contact;
import app.core2.AppState;
import app.history2.HistoryQueue;
import app.language.TextFormatter;

public final class ConfirmActionClickListener implements DialogInterface.OnClickListener
{
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		MainActivity activity = this.activity;
		BaseDialog dialog2 = this.dialog;
		SessionManager core = this.core;
		int action = this.action;
		Contact contact = this.contact;
        int invalidIndex = MainActivity.INVALID_INDEX;
		activity.getClass();
		// The dialog is dismissed first, whatever happens next, including the not-signed-in case.
		dialog2.dismiss();
		if (core.isSignedIn()) {
			// Action 1 deletes a channel only if the contact's name is in the session's channel
			// list; otherwise it falls through to the final branch.
			if ((action == 1) && core.getChannels().contains(contact.getName())) {
				Channel2 channel = (Channel2)contact;
				Runnable errorHandler = new MainActivityPostRunnable(activity, core, contact);
				// The completion callback switches back to the UI thread, because deleteChannel
				// runs inside a task posted on the session.
				Runnable onCompleted = () -> activity.runOnUiThread(new UiActionRunnable2(activity, 1));
				core.postTask(() ->
				{
					SessionManager.deleteChannel(core, channel, onCompleted, errorHandler);
				});
			}
			else if (action == 4) {
				core.getEventHandler().onAdhocUpdated((AdhocChat)contact);
				HistoryQueue history = core.getMessageView();
				// A missing message view skips the history step, but the ad hoc update is still
				// sent.
				if (history != null)
					history.runWithContact(contact, null);
			}
			else
				core.removeItem(contact);
		}
		else {
			// When not signed in, nothing is changed and only an error toast is shown.
			TextFormatter text = AppState.getLanguageManager();
			activity.showToastText(text.lookupString("error_not_signed_in"));
		}
	}

	public ConfirmActionClickListener(MainActivity activity, BaseDialog dialog, SessionManager core, int action, Contact contact)
	{
		this.activity = activity;
        this.dialog = dialog;
        this.core = core;
        this.action = action;
        this.contact = contact;
	}

	public final int action;
	public final MainActivity activity;
	public final BaseDialog dialog;
	public final SessionManager core;
	public final Contact contact;
}
