/*
 * Action that does no work inline: each run posts a new DispatchRunnable4 of kind 0 for its
 * controller through controller.postTask.
 */
package app.chat;

import app.settings2.Action;

// Posts a DispatchRunnable4 task to the controller.
public final class ControllerCallback implements Action {
    public final SessionManager controller;

    public ControllerCallback(SessionManager controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        controller.postTask(new DispatchRunnable4(controller, 0));
    }
}
