/*
 * Runnable that sends a batch of invitations through SessionManager.sendInvitations. It always
 * passes the enabled flag as true and the source as ContactEvent.Source.INVITATION, whatever the
 * caller does later with the task.
 */
package app.chat;

import analytics.ContactEvent;
import app.invitations.InvitationItem;

public final class InvitationTask implements Runnable {
   public final SessionManager owner;
   public final InvitationItem[] invitations;
   public final boolean enabled;
   public final ContactEvent.Source source;

   public InvitationTask(SessionManager owner, InvitationItem[] invitations) {
      ContactEvent.Source invitation = ContactEvent.Source.INVITATION;
      this.owner = owner;
      this.invitations = invitations;
      this.enabled = true;
      this.source = invitation;
   }

   @Override
   public final void run() {
      SessionManager.sendInvitations(this.owner, this.invitations, this.enabled, this.source);
   }
}
