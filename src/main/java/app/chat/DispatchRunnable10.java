package app.chat;

import app.channel.Channel2;
import app.channel.ChatEntry;
import contacts.ContactList;

/**
 * Each constructor fixes mode and the target and entry types that run() casts to. Mode 0 adds an
 * administrator, and mode 1 removes a contact.
 */
public final class DispatchRunnable10 implements Runnable {
  public final SessionManager controller;
  public final Object target;
  public final ChatEntry entry;
  public final String name;
  public final int mode;

  public DispatchRunnable10(SessionManager controller, ChannelModerationRequest moderation, Channel2 channel, String name) {
    this.mode = 0;
    this.controller = controller;
    this.target = moderation;
    this.entry = channel;
    this.name = name;
  }

  public DispatchRunnable10(SessionManager controller, String name, ContactList contacts, ChatEntry entry) {
    this.mode = 1;

    this.controller = controller;
    this.target = contacts;
    this.entry = entry;
    this.name = name;
  }

  @Override
  public final void run() {
    switch(this.mode) {
      case 0:
        SessionManager.addAdministrator(this.controller, (ChannelModerationRequest)this.target, (Channel2)this.entry, this.name);
        break;
      default:
        SessionManager.removeContact(this.controller, this.name, (ContactList)this.target, this.entry);
    }

  }
}
