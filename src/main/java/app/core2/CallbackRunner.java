/*
 * Runnable that, when run, passes its stored controller to AudioRouteController.releaseFocusLock,
 * so the release can be posted for later.
 */
package app.core2;

public final class CallbackRunner implements Runnable {
    public final AudioRouteController controller;

    public CallbackRunner(AudioRouteController controller) {
      this.controller = controller;
    }

    @Override
    public void run() {
      AudioRouteController.releaseFocusLock(this.controller);
    }
}
