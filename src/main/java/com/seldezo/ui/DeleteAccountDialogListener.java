/*
 * Confirm-button handler for deleting the account. It reads the typed text, hides the keyboard,
 * closes the dialog and shows the "delete_account_progress" indicator. It then queues a
 * MixedCallTask on the chat session manager carrying the text and two callbacks bound to the
 * activity, one for success and one for failure.
 */
package com.seldezo.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import app.chat.ChatProvider;
import app.chat.MixedCallTask;
import app.chat.SessionManager;

public final class DeleteAccountDialogListener implements DialogInterface.OnClickListener {
    public final ProfileActivity activity;
    public final EditText input;
    public final BaseDialog dialog;

    public DeleteAccountDialogListener(ProfileActivity activity, EditText input, BaseDialog dialog) {
        this.activity = activity;
        this.input = input;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        ProfileActivity activity = this.activity;
        EditText input = this.input;
        BaseDialog dialog = this.dialog;
        String text = input.getText().toString();
        String inputText = text == null ? "" : text;
        KeyboardUtils.hideViewKeyboard(input);
        dialog.dismiss();
        // Progress is shown before the task is queued, so it is already visible whichever callback
        // later runs.
        activity.showProgress("delete_account_progress");
        SessionManager sessionManager = ChatProvider.getChat();
        DeleteAccountCallback onDone = new DeleteAccountCallback(activity);
        DeleteAccountErrorCallback onError = new DeleteAccountErrorCallback(activity);
        sessionManager.runTask(new MixedCallTask(sessionManager, inputText, onDone, onError, 1));
    }
}
