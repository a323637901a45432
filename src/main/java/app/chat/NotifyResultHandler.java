/*
 * Singleton Function2 that receives a contact and a Boolean state and returns the state to use for
 * that contact.
 */
package app.chat;

import app.channel.ChatUser;
import app.contacts.model.Contact;
import app.core2.AppState;
import app.core2.ImageUtils;
import kotlin.jvm.functions.Function2;

public final class NotifyResultHandler implements Function2 {
   public static final NotifyResultHandler INSTANCE = new NotifyResultHandler();

   private NotifyResultHandler() {}

   @Override
   public final Object invoke(Object contact, Object state) {
      Contact user = (Contact)contact;
      Boolean availableState = (Boolean)state;
      int defaultState = SessionManager.defaultState;
      // Applies only to a ChatUser with status 0. A nonzero message count forces TRUE, and a
      // non-empty name is registered with AppState under the user's kind. Any other contact gets
      // the given state back unchanged.
      if(user instanceof ChatUser && user.getStatus() == 0) {
         if(user.getMessageCount() != 0) {
            availableState = Boolean.TRUE;
         }

         String name = user.getName();
         if(!ImageUtils.isEmpty(name)) {
            AppState.getInstance().registerName(name, user.getKind());
         }
      }

      return availableState;
   }
}
