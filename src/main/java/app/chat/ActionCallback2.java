package app.chat;

import app.ui.SyncController;
import app.ui.SyncNotifier;

import kotlin.jvm.functions.Function1;

/**
 * onComplete only notifies. onProgress posts onRenameFailed with the captured name, callback and
 * value.
 */
public final class ActionCallback2 implements SyncController.ProgressListener {
  public final SessionManager controller;
  public final String name;
  public final Function1 callback;
  public final String value;

  public ActionCallback2(SessionManager controller, String name, Function1 callback, String value) {
    this.controller = controller;
    this.name = name;
    this.callback = callback;
    this.value = value;
  }

  @Override
  public final void onComplete(long time) {
    SyncNotifier.notifyChanged(this, time);
  }

  @Override
  public final void onProgress(long time) {
    SessionManager controller = this.controller;
    String name = this.name;
    Function1 callback = this.callback;
    String value = this.value;
    // A null controller raises a NullPointerException before posting.
    if (controller == null) {
      throw null;
    }

    controller.postTask(() -> {
      SessionManager.onRenameFailed(controller, name, callback, value);
    });
  }
}
