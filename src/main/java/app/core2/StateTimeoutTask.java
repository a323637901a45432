package app.core2;

public final class StateTimeoutTask implements Runnable {

    public StateTimeoutTask(ScoWaiter owner, long token, boolean resetToken) {
        this.owner = owner;
        this.token = token;
        this.resetToken = resetToken;
    }

    public final ScoWaiter owner;
    public final long token;
    public final boolean resetToken;

    /**
     * Acts only if the manager's retry id still equals the token taken at scheduling; a newer id
     * makes this timeout stale. The check runs under the manager lock, and resetToken clears the
     * id to 0 before reconnecting.
     */
    @Override
    public final void run() {
        ScoWaiter waiter = owner;
        long token = this.token;
        boolean resetToken = this.resetToken;
        Object lock = BluetoothAudioManager.getLock(waiter.parent.manager);
        synchronized (lock) {
            if (BluetoothAudioManager.getRetryId(waiter.parent.manager) == token) {
                if (resetToken) {
                    BluetoothAudioManager.setRetryId(waiter.parent.manager, 0L);
                }
                waiter.parent.manager.connectHeadset(true, false);
            }
        }
    }
}
