/*
 * Runs one of two deferred SessionManager operations on the stored host, chosen by kind.
 */
package app.chat;

import accounts.Account2;
import kotlin.jvm.functions.Function0;

public final class DeferredTask implements Runnable {
    public final SessionManager host;
    public final Object first;
    public final Object second;
    public final int kind;

    public DeferredTask(SessionManager host, Object first, Object second, int kind) {
        this.kind = kind;
        this.host = host;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        // Kind 0 removes an account and passes second as the completion function; every other kind
        // adds an administrator, so first and second must then be Strings or the casts throw.
        switch (this.kind) {
            case 0:
                SessionManager.removeAccount(this.host, (Account2) this.first, (Function0) this.second);
                return;
            default:
                SessionManager.addAdministrator(this.host, (String) this.first, (String) this.second);
                return;
        }
    }
}
