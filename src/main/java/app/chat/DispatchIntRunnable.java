/*
 * Deferred call carrying an int. Kind 0 reports value as an error code to a CredentialsListener
 * target; any other kind applies value as the alert level of a SessionManager target.
 */
package app.chat;

// Runs one of several handlers with an int value, chosen by kind.
public final class DispatchIntRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final int value;

    public DispatchIntRunnable(Object target, int value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        // A target of the wrong type for its kind throws ClassCastException.
        switch (kind) {
            case 0:
                ((CredentialsRequester.CredentialsListener) target).onError(value);
                break;

            default:
                SessionManager.applyAlertLevel((SessionManager) target, value);
                break;
        }
    }
}
