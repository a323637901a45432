package app.chat;

import app.settings2.Action;

public final class RestartAction implements Action {
    public final SessionManager owner;

    public RestartAction(SessionManager owner) {
        this.owner = owner;
    }

    /**
     * Posts a ControllerTask with argument 0 to the owner.
     */
    @Override
    public final void run() {
        owner.post(new ControllerTask(owner, 0));
    }
}
