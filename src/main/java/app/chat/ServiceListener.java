/*
 * Forwards status events to its SessionManager: a change of the enabled flag shows the error alert
 * and a mode change clears presence, whatever the new value.
 */
package app.chat;

final class ServiceListener implements StatusListener {

    ServiceListener(SessionManager owner) {
        this.owner = owner;
    }

    @Override
    public void onEnabledChanged(boolean enabled) {
        owner.showErrorAlert();
    }

    @Override
    public void onModeChanged(final int mode) {
        owner.clearPresence();
    }

    private final SessionManager owner;

}
