/*
 * Retry task that reconnects the headset only if the manager's retry id still equals the token it
 * was made with.
 */
package app.core2;

public final class StateTimeoutTask implements Runnable {

    public StateTimeoutTask(BluetoothAudioManager owner, long token, boolean resetToken) {
        this.owner = owner;
        this.token = token;
        this.resetToken = resetToken;
    }

    public final BluetoothAudioManager owner;
    public final long token;
    public final boolean resetToken;

    @Override
    public final void run() {
        BluetoothAudioManager manager = owner;
        long token = this.token;
        boolean resetToken = this.resetToken;
        Object lock = BluetoothAudioManager.getLock(manager);
        synchronized (lock) {
            // A stale token does nothing: with token 5 and the manager's retry id now 6, the check
            // fails. On a match, resetToken first clears the id to 0, then connectHeadset(true,
            // false) runs while still holding the lock.
            if (BluetoothAudioManager.getRetryId(manager) == token) {
                if (resetToken) {
                    BluetoothAudioManager.setRetryId(manager, 0L);
                }
                manager.connectHeadset(true, false);
            }
        }
    }
}
