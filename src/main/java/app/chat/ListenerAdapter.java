package app.chat;

import app.health2.SuppressibleMonitor;
import app.ui.ProxyEndpoint;
import com.seldezo.ui.ContactsTabHolder;
import io.reactivex.rxjava3.functions.Consumer;

/**
 * The target type depends on both the entry point and the mode. accept() expects a
 * SuppressibleMonitor for mode 1 and a ContactsTabHolder otherwise, while onSetupSent always casts
 * to TunnelOut.
 */
public final class ListenerAdapter implements TunnelSetupRequest.TunnelSetupListener, Consumer<Object> {
    public final int mode;
    public final Object target;

    @Override
    public void accept(Object arg) {
        switch (this.mode) {
            case 1:
                SuppressibleMonitor.unsuppress((SuppressibleMonitor) this.target);
                break;
            default:
                ((ContactsTabHolder) this.target).updateFabVisibility();
                break;
        }
    }

    public ListenerAdapter(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override // app.chat.TunnelSetupRequest.TunnelSetupListener
    public final void onSetupSent(ProxyEndpoint endpoint, int code, boolean flag) {
        TunnelOut out = (TunnelOut) this.target;
        // The start is logged only before the first counted start.
        if (out.startCount < 1) {
            Log2.logInfo("Started " + out);
        }
        out.offerNode(endpoint, code, flag);
    }

}
