/*
 * Defers a MainActivity.activateContact call. It captures the contact, origin, channel-user
 * parameters, kind and screen id at construction and passes them unchanged when run.
 */
package com.seldezo.ui;

import app.contacts.model.ChannelUser;
import app.contacts.model.Contact;
import app.ui.ScreenId;

public final class MainActivityUpdateRunnable implements Runnable {
  public final MainActivity activity;
  public final ChannelUser dispatchParams;
  public final Contact contact;
  public final String origin;
  public final ScreenId type;
  public final int kind;

  @Override
public final void run()
  {
    MainActivity activity = this.activity;
    Contact contact = this.contact;
    String source = this.origin;
    ChannelUser dispatchParams = this.dispatchParams;
    int kind = this.kind;
    ScreenId type = this.type;
    int idx = MainActivity.INVALID_INDEX;
    activity.activateContact(contact, source, dispatchParams, kind, type);
  }

public MainActivityUpdateRunnable(MainActivity activity, Contact contact, String origin, ChannelUser params, int kind, ScreenId screenId)
{
	// Only references are stored, so run sees the objects' state at the time it executes.
	this.activity = activity;
	this.contact = contact;
	this.origin = origin;
	this.dispatchParams = params;
	this.kind = kind;
	this.type = screenId;
}
}
