/*
 * Deferred SessionManager call: tag 0 makes run call handleForegroundTimeout, and any other tag
 * calls handleStateRefresh, each with the stored owner.
 */
package app.chat;

public final class ServiceRunnable implements Runnable {
    public final int kind;
    public final SessionManager owner;


    public ServiceRunnable(SessionManager self, int tag) {
        this.kind = tag;
        this.owner = self;
    }


    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                SessionManager.handleForegroundTimeout(this.owner);
                break;
            default:
                SessionManager.handleStateRefresh(this.owner);
        };
    }


}
