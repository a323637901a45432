/*
 * Sends decline_contact commands for one name or a list of names through the chunk queue of its
 * base task. It also remembers the name handed to logFailure so callers can read it back. The list
 * form splits the names across several JSON commands using buildCommands. Both public constructors
 * start sending right away.
 */
package app.chat;

import app.core2.ArrayList2;
import app.core2.ImageUtils;
import app.util2.SortedObjectList;
import app.util2.StringUtils;

import java.util.List;

import org.json.JSONObject;

public class DeclineContactRequest extends SubscribeTask2 {
   private String declinedName;

   /**
    * Leaves pendingChunks untouched and does not call sendNextChunk.
    */
   DeclineContactRequest(SessionManager manager) {
      super(manager);
   }

   public DeclineContactRequest(SessionManager manager, String name) {
      super(manager);
      // A null or empty name queues no command, but sendNextChunk is still called below.
      if(!ImageUtils.isEmpty(name)) {
         (this.pendingChunks = new ArrayList2()).add(StringUtils.toUtf8Bytes("{\"command\":\"decline_contact\",\"name\":" + JSONObject.quote(name) + "}"));
      }

      this.sendNextChunk();
   }

   public DeclineContactRequest(SessionManager manager, List<String> names) {
      super(manager);
      this.pendingChunks = (ArrayList2)buildCommands("decline_contact", names);
      this.sendNextChunk();
   }

   // Splits the names into several commands so that no command grows past 64 KiB
   static SortedObjectList buildCommands(String command, List<String> names) {
      // Returns null for a null or empty list. The size check uses unescaped character counts, and
      // the 5 covers the comma, the two quotes added by JSONObject.quote and the closing ]}.
      // Example: a 65,500-character buffer plus a 40-character name gives 65,545 > 65,536, so the
      // buffer is closed and the name starts a new command.
      ArrayList2 commands = null;
      if(names != null && !names.isEmpty()) {
         commands = new ArrayList2();
         StringBuffer buffer = null;
         for(String name : names) {
            if(buffer != null) {
               int length = buffer.length();
               if(name.length() + length + 5 > 65536) {
                  commands.add(StringUtils.toUtf8Bytes(buffer.append("]}").toString()));
                  buffer = null;
               }
            }

            if(buffer == null) {
               buffer = new StringBuffer();
               buffer.append("{\"");
               buffer.append("command");
               buffer.append("\":\"");
               buffer.append(command);
               buffer.append("\",\"");
               buffer.append("name");
               buffer.append("\":[");
            } else {
               buffer.append(",");
            }

            buffer.append(JSONObject.quote(name));
         }

         if(buffer != null) {
            commands.add(StringUtils.toUtf8Bytes(buffer.append("]}").toString()));
         }
      }

      return commands;
   }

   @Override
   protected final int getTimeout() {
      return 5000;
   }

   public final String getDeclinedName() {
      return this.declinedName;
   }

   @Override
   protected final void logFailure(Request request, String name) {
      // Keeps only the latest name and ignores the request. getDeclinedName returns null until a
      // failure is logged.
      this.declinedName = name;
   }
}
