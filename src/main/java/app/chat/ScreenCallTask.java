/*
 * Runnable that forwards a screen call, together with its status listener, channel, user and
 * context, to SessionManager.handleScreenCall. The button origin is always fixed to
 * ButtonOrigin.Screen.
 */
package app.chat;

import app.buttons.ButtonOrigin;
import app.channel.Channel;

public final class ScreenCallTask implements Runnable {
   public final SessionManager manager;
   public final String name;
   public final StatusListener statusListener;
   public final Channel channel;
   public final String user;
   public final int context;
   public final ButtonOrigin origin;

   public ScreenCallTask(SessionManager manager, String name, StatusListener statusListener, Channel channel, String user, int context) {
      ButtonOrigin screen = ButtonOrigin.Screen;
      this.manager = manager;
      this.name = name;
      this.statusListener = statusListener;
      this.channel = channel;
      this.user = user;
      this.context = context;
      this.origin = screen;
   }

   @Override
   public final void run() {
      SessionManager.handleScreenCall(this.manager, this.name, this.statusListener, this.channel, this.user, this.context, this.origin);
   }
}
