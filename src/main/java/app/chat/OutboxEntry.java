/*
 * Holds one outbound item: the contact it belongs to, a flag, the connection, the parsed packet
 * and its JSON body, plus a time that is set later. The shared comparator orders entries by
 * contact and then by packet request id. It also accepts a bare ChatEntry as a key, so a sorted
 * list can be searched by contact alone.
 */
package app.chat;

import app.channel.ChatEntry;
import contacts.ContactList;
import app.connection.Connection;
import app.connection.PacketParser;
import app.core.BaseComparator;
import app.util2.StringUtils;

import org.json.JSONObject;

final class OutboxEntry {
   private static BaseComparator comparator;
   /**
    * Holds -1 until setTime is called.
    */
   private long time = -1L;
   private ChatEntry contact;
   private boolean enabled;
   private Connection connection;
   private PacketParser packet;
   private JSONObject json;

   public OutboxEntry(ChatEntry contact, boolean enabled, Connection connection, PacketParser packet, JSONObject json) {
      this.contact = contact;
      this.enabled = enabled;
      this.connection = connection;
      this.packet = packet;
      this.json = json;
   }

   public static BaseComparator getComparator() {
      // Built lazily on first use and then reused for every later call.
      BaseComparator result = comparator;
      if(result == null) {
         // Orders by contact first, then by packet id; plain contacts count as an empty id
         result = new BaseComparator() {
            @Override
            public final int compare(Object objLeft, Object objRight) {
               // A bare ChatEntry, or an object of any other type, compares with an empty id.
               // Other types also get a null contact. The left-hand entry reads its id from
               // packet, so that must not be null.
               String idRight = "";
               ChatEntry contactRight = null;
               ChatEntry contactLeft;
               String idLeft;
               if(objLeft instanceof ChatEntry) {
                  contactLeft = (ChatEntry)objLeft;
                  idLeft = "";
               } else if(objLeft instanceof OutboxEntry) {
                  OutboxEntry itemLeft = (OutboxEntry)objLeft;
                  contactLeft = itemLeft.contact;
                  idLeft = itemLeft.packet.getRequestId();
               } else {
                  idLeft = "";
                  contactLeft = null;
               }

               if(objRight instanceof ChatEntry) {
                  contactRight = (ChatEntry)objRight;
               } else if(objRight instanceof OutboxEntry) {
                  OutboxEntry itemRight = (OutboxEntry)objRight;
                  contactRight = itemRight.contact;
                  idRight = itemRight.packet.getRequestId();
               }

               // Contacts decide first through the contact list's comparator. Only for equal
               // contacts do the request ids break the tie.
               int compare = ContactList.getComparator().compare(contactLeft, contactRight);
               if(compare != 0) {
                  return compare;
               }

               return StringUtils.compare(idLeft, idRight);
            }
         };
         comparator = result;
      }

      return result;
   }

   public final Connection getConnection() {
      return this.connection;
   }

   public final ChatEntry getContact() {
      return this.contact;
   }

   public final boolean isEnabled() {
      return this.enabled;
   }

   public final JSONObject getJson() {
      return this.json;
   }

   public final PacketParser getPacket() {
      return this.packet;
   }

   public final long getTime() {
      return this.time;
   }

   public final void setTime(long time) {
      this.time = time;
   }
}
