/*
 * Confirms a password prompt. The typed text is hashed, and then one of two paths runs. An invite
 * prompt queues a DeferredCall on the client session and opens the chat. Any other prompt queues a
 * DeviceRunnable on the chat session. The platform dialog and its BaseDialog wrapper are closed on
 * both paths.
 */
package com.seldezo.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import app.channel.AdhocChat;
import app.chat.ChatProvider;
import app.chat.DeferredCall;
import app.chat.DeviceRunnable;
import app.chat.Log2;
import app.chat.SessionManager;
import app.core2.ImageUtils;
import app.util2.StringUtils;

public final class PasswordDialogListener implements DialogInterface.OnClickListener {

    public final SeldezoActivity activity;
    public final EditText input;
    public final boolean isInvite;
    public final String username;
    public final Dialog dialog;
    public final BaseDialog listener;

    @Override
    public final void onClick(DialogInterface ignore, int which) {
        // The typed text is hashed before use in either branch, as the channel password hash.
        String password = StringUtils.encodeString(this.input.getText().toString());
        if (this.isInvite) {
            // No reconnect is started on this path.
            Log2.logInfo("Password request from invite - no need to re-connect");
            SeldezoBaseApplication.getInstance();
            SessionManager session = ClientHolder.getClient();
            // Empty names and adhoc ids skip the deferred call, but the chat is still opened
            // below.
            if (!ImageUtils.isEmpty(this.username) && !AdhocChat.isAdhocId(this.username)) {
                session.execute(new DeferredCall(session, this.username, password));
            }
            SeldezoBaseApplication.getInstance();
            // The chat is opened by looking the name up in the current client's contact list,
            // whether or not a call was queued.
            this.activity.openChat(ClientHolder.getClient().getContactList().findByName(this.username));
        } else {
            SessionManager session = ChatProvider.getChat();
            session.execute(new DeviceRunnable(session, this.username, password));
        }
        // The platform dialog is dismissed first, then the BaseDialog wrapper.
        Dialogs.dismissSafely(this.dialog);
        this.listener.dismiss();
    }

    public PasswordDialogListener(SeldezoActivity activity, EditText input, boolean isInvite, String username, Dialog dialog, BaseDialog listener) {
        this.activity = activity;
        this.input = input;
        this.isInvite = isInvite;
        this.username = username;
        this.dialog = dialog;
        this.listener = listener;
    }
}
