package app.chat;

import android.net.Uri;

import app.caldalor.SoundFilesImpl;
import app.calls.Call;
import app.calls.CallChannel;

import dispatch.DispatchCallController;

/**
 * Mode 0 expects SessionManager plus two strings, and mode 1 expects DispatchCallController,
 * CallChannel and Call. Any other mode copies a sound file.
 */
public final class MultiDispatchRunnable implements Runnable {
  public final Object target;
  public final Object first;
  public final Object second;
  public final int mode;

  public MultiDispatchRunnable(Object target, Object first, Object second, int mode) {
    this.mode = mode;
    this.target = target;
    this.first = first;
    this.second = second;
  }

  /**
   * The name goes in first and the uri in second, matching the casts in run().
   */
  public MultiDispatchRunnable(SoundFilesImpl soundFiles, Uri uri, String name) {
    this.mode = 2;
    this.target = soundFiles;
    this.second = uri;
    this.first = name;
  }

  @Override
  public final void run() {
    switch(this.mode) {
      case 0:
        SessionManager.removeModerator((SessionManager)this.target, (String)this.first, (String)this.second);
        break;
      case 1:
        DispatchCallController.acceptCall((DispatchCallController)this.target, (CallChannel)this.first, (Call)this.second);
        break;
      default:
        SoundFilesImpl.copySoundFile((SoundFilesImpl)this.target, (Uri)this.second, (String)this.first);
    }

  }
}
