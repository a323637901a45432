package app.chat;

import accounts.Account2;
import kotlin.jvm.functions.Function0;

public final class DeferredTask implements Runnable {
    public final SessionManager host;
    public final Object arg2;
    public final Object arg3;
    public final int kind;

    public DeferredTask(SessionManager sessionManager, Object obj, Object obj2, int i) {
        this.kind = i;
        this.host = sessionManager;
        this.arg2 = obj;
        this.arg3 = obj2;
    }

    @Override
    public final void run() {
        // kind 0 needs an Account2 and a Function0. Any other kind needs two Strings. Wrong types
        // throw ClassCastException.
        switch (this.kind) {
            case 0:
                SessionManager.removeAccount(this.host, (Account2) this.arg2, (Function0) this.arg3);
                return;
            default:
                SessionManager.addAdministrator(this.host, (String) this.arg2, (String) this.arg3);
                return;
        }
    }
}
