/*
 * Shared Runnable that tells the RelayServer singleton a pushed keep-alive arrived; INSTANCE is
 * the only instance.
 */
package app.chat;

import app.connection.RelayServer;

public final class RefreshTask implements Runnable {
    public final static RefreshTask INSTANCE = new RefreshTask();

    private RefreshTask() {}

    @Override
    public final void run() {
        RelayServer.getInstance().onPushedKeepAlive();
    }
}
