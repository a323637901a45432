package app.chat;

/**
 * Opens the named channel or contact with extra, passing false.
 */
public final class DeferredCall implements Runnable {
  public final SessionManager controller;
  public final String name;
  public final String extra;

  public DeferredCall(SessionManager controller, String name, String extra) {
    this.controller = controller;
    this.name = name;
    this.extra = extra;
  }

  @Override
  public final void run() {
    this.controller.openChannelOrContact(this.name, this.extra, false);
  }
}
