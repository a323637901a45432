/*
 * Handles the confirm button of a text-entry dialog. Once the session is initialized, it either
 * accepts an ad hoc chat or queues an entry update with the entered text, and then hides the
 * keyboard and closes the dialog.
 */
package com.seldezo.ui;

import android.content.DialogInterface;

import app.channel.AdhocChat;
import app.chat.SessionManager;
import app.contacts.model.Contact;

public final class ConfirmSaveListener implements DialogInterface.OnClickListener {
    public final SessionManager session;
    public final ClearButtonEditText input;
    public final int mode;
    public final Contact contact;
    public final BaseDialog dialog;

    public ConfirmSaveListener(SessionManager session, ClearButtonEditText input, int mode, Contact contact, BaseDialog dialog) {
        this.session = session;
        this.input = input;
        this.mode = mode;
        this.contact = contact;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        SessionManager session = this.session;
        ClearButtonEditText input = this.input;
        int mode = this.mode;
        Contact contact = this.contact;
        BaseDialog dialog = this.dialog;
        int invalidIndex = MainActivity.INVALID_INDEX;
        // With an uninitialized session nothing happens, and the dialog stays open.
        if (session.isInitialized()) {
            String text = UiUtils.getTextOrNull(input);
            // Modes 0 and 1 take the update path. Any other mode needs contact to be an AdhocChat,
            // or the cast throws ClassCastException.
            if (!(mode == 0 || mode == 1)) {
                session.getEventHandler().onAdhocAccepted((AdhocChat)contact, text);
            } else {
                String contactName = contact.getName();
                String name = contactName == null ? "" : contactName;
                // The update runs later through postTask, so the mode, name and text are captured
                // now; a null contact name becomes empty.
                session.postTask(() -> SessionManager.applyEntryUpdate(session, mode, name, text));
            }
            KeyboardUtils.hideDialogKeyboard(dialog.dialog);
            dialog.dismiss();
        }
    }
}
