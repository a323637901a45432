/*
 * Deferred SessionManager call: kind 0 makes run call resetSession, and any other kind calls
 * scheduleSync, each with the stored owner.
 */
package app.chat;

public final class ServiceRunnable2 implements Runnable {
    public final int kind;
    public final SessionManager owner;


    public ServiceRunnable2(SessionManager owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }


    @Override
    public final void run() {
        switch (kind) {
            case 0:
                SessionManager.resetSession(owner);
                break;
            default:
                SessionManager.scheduleSync(owner);
        };
    }


}
