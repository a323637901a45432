package app.chat;

import app.rennotia.RennoTiaController;
import app.core2.AudioRouteController;

public final class DispatchRunnable2 implements Runnable {
    public final int kind;
    public final Object target;


    /**
     * target must match kind: a SessionManager for 0, an AudioRouteController for 1, and a
     * RennoTiaController for any other value. Otherwise the cast in run throws.
     */
    public DispatchRunnable2(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }


    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                SessionManager.refreshSession((SessionManager) this.target);
                break;
            case 1:
                AudioRouteController.restoreBluetoothMode((AudioRouteController) this.target);
                break;
            default:
                RennoTiaController.onDelayedRetry((RennoTiaController) this.target);
        };
    }


}
