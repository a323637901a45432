/*
 * Defers one of two static calls. Each constructor stores a target and its arguments in untyped
 * fields and fixes kind. Later, run casts the fields back and forwards them to
 * SessionManager.restoreFailedAdd or WidgetManager.requestWidgetImage.
 */
package app.chat;

import app.channel.ChatEntry;
import contacts.ContactList;
import app.contacts.model.ChannelUser;
import app.contacts.model.Contact;

import android.content.Context;

import com.seldezo.ui.WidgetManager;

public final class ArgsRunnable implements Runnable {
    /**
     * Only the constructors set this: 0 for the SessionManager form and 1 for the WidgetManager
     * form. It decides which casts run performs.
     */
    public final int kind;
    public final Object target;
    public final Object arg1;
    public final Object arg2;
    public final Object arg3;
    public final String name;

    public ArgsRunnable(SessionManager self, ContactAddRequest request, String contact, ContactList contacts, ChatEntry entry) {
        this.kind = 0;
        this.target = self;
        this.arg1 = request;
        this.name = contact;
        this.arg2 = contacts;
        this.arg3 = entry;
    }


    public ArgsRunnable(WidgetManager self, Context context, Contact contact, String profile, ChannelUser channelUser) {
        this.kind = 1;
        this.target = self;
        this.arg1 = context;
        this.arg2 = contact;
        this.name = profile;
        this.arg3 = channelUser;
    }


    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                SessionManager.restoreFailedAdd((SessionManager)this.target, (ContactAddRequest)this.arg1, this.name, (ContactList)this.arg2, (ChatEntry)this.arg3);
                break;
            // Kind 1 lands here. The casts hold because the second constructor filled the fields
            // with exactly these types, so a mismatched target would throw ClassCastException.
            default:
                WidgetManager.requestWidgetImage((WidgetManager)this.target, (Context)this.arg1, (Contact)this.arg2, this.name, (ChannelUser)this.arg3);
        };
    }


}
