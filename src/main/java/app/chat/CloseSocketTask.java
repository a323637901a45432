package app.chat;

import app.connection.MessageStream;
import app.ui.Logger;
import app.ui.ProxyEndpoint;

/**
 * Kind 0 closes a login stream and logs the endpoint that triggered it. Other kinds report failed
 * outgoing invites. Constructor arguments go in the order owner, trigger, socket, kind.
 */
public final class CloseSocketTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object socket;
    public final Object trigger;

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                Logger logger = (Logger) this.owner;
                ProxyEndpoint proxyendpoint = (ProxyEndpoint) this.trigger;
                MessageStream messagestream = (MessageStream) this.socket;
                logger.warn("(LOGIN) Closing socket via trigger " + proxyendpoint);
                messagestream.close();
                return;
            default:
                SessionManager.onOutgoingInvitesFailed((SessionManager) this.owner, (InviteListCommand) this.trigger, (String) this.socket);
                return;
        }
    }

    public CloseSocketTask(Object owner, Object trigger, Object socket, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.trigger = trigger;
        this.socket = socket;
    }
}
