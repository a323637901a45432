/*
 * Event of type 86 that carries no payload of its own.
 */
package app.request;

import events.Event;

public final class SyncRequest extends Event {
  public SyncRequest()
  {
    super(86);
  }
}
