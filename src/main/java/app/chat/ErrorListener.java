package app.chat;

import app.settings2.Action;

import events.Event;

public final class ErrorListener implements Action {
  public final SessionManager controller;

  public ErrorListener(SessionManager controller) {
    this.controller = controller;
  }

  /**
   * Posts event 61. A null controller raises a NullPointerException instead.
   */
  @Override
  public final void run() {
    SessionManager controller = this.controller;
    if (controller == null) {
      throw null;
    }

    controller.postEvent(new Event(61));
  }
}
