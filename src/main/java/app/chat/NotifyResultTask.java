/*
 * Applies the outcome of a notify attempt for one sent history item, on whatever thread runs it.
 * It first checks that the captured queue and channel name still match the manager's current ones.
 * If the recipient is found and available, a success marks the item with state 3 in the store and
 * the queue. A failure marks the item failed or, for a full inbox, just refreshes the recipient.
 * If the recipient cannot be found, the item is marked with state 1.
 */
package app.chat;

import app.channel.ChatEntry;
import contacts.ContactList;
import app.core.ServerClock;
import app.history2.BaseItem;
import app.history2.HistoryQueue;

public final class NotifyResultTask implements Runnable {
   public final SessionManager.SendContext task;
   public final HistoryQueue tracker;
   public final String name;
   public final BaseItem packet;
   public final ContactList ctx;
   public final ChatEntry contact;
   public final boolean state;
   public final String errors;

   public NotifyResultTask(SessionManager.SendContext task, HistoryQueue tracker, String name, BaseItem packet, ContactList ctx, ChatEntry contact, boolean state, String errors) {
      this.task = task;
      this.tracker = tracker;
      this.name = name;
      this.packet = packet;
      this.ctx = ctx;
      this.contact = contact;
      this.state = state;
      this.errors = errors;
   }

   @Override
   public final void run() {
      SessionManager.SendContext task = this.task;
      HistoryQueue queue = this.tracker;
      String channel = this.name;
      BaseItem packet = this.packet;
      ContactList ctx = this.ctx;
      ChatEntry contact = this.contact;
      boolean result = this.state;
      String err = this.errors;
      // Results that arrive after the history queue was replaced or another conversation became
      // active are dropped without any change.
      if(queue == SessionManager.getHistoryQueue(task.manager) && channel.equals(task.manager.getActiveName())) {
         int ptype = packet.getType();
         String id = packet.getId();
         String displayId;
         // Type 8 items are logged under their original id, while the store and queue are still
         // updated by the item's own id.
         if(ptype == 8) {
            displayId = packet.getOriginalId();
         } else {
            displayId = id;
         }

         ChatEntry recipient = ctx.find(contact);
         if(recipient != null && recipient.isAvailable()) {
            if(result) {
               SessionManager.logMessageStatus(task.manager, packet.getType(), displayId, "notified", true, false);
               long now = ServerClock.getDeviceTime();
               SessionManager.getHistoryStore(task.manager).markState(recipient, id, 3, now);
               queue.updateMessageProgress(packet, 3, now);
            } else {
               SessionManager.logMessageStatus(task.manager, packet.getType(), displayId, "failed to notify", true, true);
               // A null error counts as empty, so only the exact text "inbox full" takes the
               // refresh-only branch.
               boolean fullInbox = (err == null ? "" : err).equals("inbox full");
               if(!fullInbox) {
                  SessionManager.getHistoryStore(task.manager).markFailure(recipient, id, task.manager.isInitialized());
                  queue.setMessageFailed(packet, task.manager.isInitialized());
               } else {
                  recipient.onUpdate();
               }

               // Only once the manager is initialized, and only for a full inbox or an empty
               // contact, is the failed item attached to the recipient.
               if(task.manager.isInitialized() && (fullInbox || recipient.isEmptyContact())) {
                  recipient.setItem(packet);
               }
            }
         } else {
            SessionManager.logMessageStatus(task.manager, packet.getType(), displayId, "failed (contact not found)", true, true);
            long now = ServerClock.getDeviceTime();
            // Here the state is stored against the contact that was passed in, because the lookup
            // returned nothing usable.
            SessionManager.getHistoryStore(task.manager).markState(contact, id, 1, now);
            queue.updateMessageProgress(packet, 1, now);
         }
      }

   }
}
