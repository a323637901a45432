/*
 * Deferred work chosen by kind. Kind 0 takes ChatCallbacks and acts only when the controller is
 * connected, neither connecting nor reconnecting, and its current channel id equals the relay
 * server's local name; it then logs and starts a DisableUdpTask. Other kinds run a List of
 * Runnables in order on the calling thread.
 */
package app.chat;

import app.connection.RelayServer;
import app.core2.AppState;
import app.settings2.ConfigAccess;
import app.ui.AppGlobals;

import java.util.Iterator;
import java.util.List;

// Kind 0 disables the UDP relay when fully connected to the relay's channel; otherwise runs a list of runnables.
public final class RelayRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public RelayRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                SessionManager.ChatCallbacks callbacks = (SessionManager.ChatCallbacks) target;

                // Any one failing condition returns without logging; the current channel id must
                // be non-null, since equals is called on it.
                if (!SessionManager.getConnectionState(callbacks.controller).isConnected()
                        || SessionManager.getConnectionState(callbacks.controller).isConnecting()
                        || SessionManager.getConnectionState(callbacks.controller).isReconnecting()
                        || !SessionManager.getCurrentChannelId(callbacks.controller)
                        .equals(RelayServer.getInstance().getLocalName())) {
                    return;
                }
                ConfigAccess config = AppState.getConfig();
                AppGlobals.getLogSink().info("Disabling udp relay");
                new DisableUdpTask(callbacks.controller).execute(null, null);
                break;
            }

            default: {
                // Runnables run in iteration order; one that throws stops the rest.
                List tasks = (List) target;
                int sessionLimit = SessionManager.MAX_SESSIONS;

                Iterator it = tasks.iterator();
                while (it.hasNext()) {
                    ((Runnable) it.next()).run();
                }
                break;
            }
        }
    }
}
