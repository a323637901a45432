/*
 * Runnable that defers one of two SessionManager static calls, chosen by kind. Kind 0 calls
 * loginWithCredentials with first and second cast to the Function0 and Function1 callbacks. Any
 * other kind calls handleAdminDetails with first cast to ContactList and second cast to
 * ChannelAdminDetailsTask.
 */
package app.chat;

import contacts.ContactList;

import kotlin.jvm.functions.Function1;

public final class GfTask implements Runnable {
    public final int kind;
    public final SessionManager app;
    public final String key;
    public final String token;
    public final Object first;
    public final Object second;

    public GfTask(SessionManager a, String key, String token, Object first, Object second, int kind) {
        this.kind = kind;
        this.app = a;
        this.key = key;
        this.token = token;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch(this.kind) {
            case 0:
                SessionManager.loginWithCredentials(this.app, this.key, this.token, (kotlin.jvm.functions.Function0) this.first, (Function1) this.second);
                return;
            default:
                SessionManager.handleAdminDetails(this.app, this.key, this.token, (ContactList) this.first, (ChannelAdminDetailsTask) this.second);
                return;
        }
    }
}
