package app.chat;

import app.core2.AudioRouteController;
import com.seldezo.ui.StickyHeaderLayout;

// Runs one of several static handlers on the target, chosen by kind.
public final class DispatchRunnable3 implements Runnable {
    public final int kind;
    public final Object target;

    public DispatchRunnable3(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // The target must match the kind: 0 needs an SessionManager, 1 an AudioRouteController, any
        // other value a StickyHeaderLayout. A mismatch throws ClassCastException.
        switch (kind) {
            case 0:
                SessionManager.resetSession((SessionManager) target);
                break;
            case 1:
                AudioRouteController.onHeadsetDisconnected((AudioRouteController) target);
                break;
            default:
                StickyHeaderLayout.hideHeader((StickyHeaderLayout) target);
                break;
        }
    }
}
