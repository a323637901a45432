/*
 * Fetches a channel's user list with a get_subscribers_ex command and collects the reply into an
 * online list and, for adhoc-kind channels, an offline list. The constructor decides whether any
 * request is queued. An AdhocChat gets one request with no target. Any other channel needs its
 * first endpoint and a known location key, otherwise the error is recorded and nothing is queued.
 * buildPayload encodes the command per request, and onResponse parses each reply packet, keeping
 * the request open while the announced totals are not yet reached. Callers read the outcome
 * through isSuccessful, getError and the two list getters.
 */
package app.chat;

import app.channel.BaseChannelUser;
import app.channel.AdhocChat;
import app.channel.Channel2;
import app.contacts.model.ChannelUser;
import app.channel.ChatEntry;
import contacts.ContactList;
import app.channel.ExternalLink;
import app.connection.Connection;
import app.connection.MessageEncoder;
import app.connection.PacketParser;
import app.core2.ArrayList2;
import app.core2.ImageUtils;
import app.crypto.Key;
import app.ui.ProxyEndpoint;
import app.util2.SortedObjectList;
import app.util2.StringUtils;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChannelUsersRequest extends SendWorker {
   private String error;
   private boolean received;
   private final ArrayList2 onlineUsers = new ArrayList2();
   private final ArrayList2 offlineUsers = new ArrayList2();
   /**
    * A count of -1 means no total has been read yet. It is set once from the first reply's
    * users_online, after which onlineRemaining counts down by one per array slot, skipped slots
    * included.
    */
   private int onlineCount = -1;
   private int onlineRemaining = 0;
   /**
    * Same scheme as the online counters, fed by users_offline. It is only read for channels of
    * adhoc kind, so for other channels it stays -1 and offlineRemaining stays 0.
    */
   private int offlineCount = -1;
   private int offlineRemaining = 0;
   private final Channel2 channel;
   /**
    * True for an AdhocChat. It puts the channel name into the command and turns off paging in
    * onResponse.
    */
   private final boolean privateOwner;
   private Key publicKey;

   public ChannelUsersRequest(SessionManager manager, Channel2 channel) {
      super(manager);
      Log2.logInfo(new StringBuilder("Getting list of users for channel ").append(channel == null ? "<null>" : channel.getName()).toString());
      this.channel = channel;
      // The assignment inside the condition records whether the channel is an AdhocChat. Such a
      // request is queued without a target endpoint or a location key.
      if(privateOwner = channel instanceof AdhocChat) {
         this.entries.add(new Request());
      } else {
         ProxyEndpoint endpoint;
         if(channel != null) {
            // Only the first endpoint in the channel's list is used. A null channel or an empty
            // list leaves the endpoint null and ends in "location is unknown".
            endpoint = channel.getMessages().isEmpty() ? null : channel.getMessages().get(0);
         } else {
            endpoint = null;
         }

         if(endpoint != null) {
            this.publicKey = channel.getLocation();
            if(this.publicKey != null) {
               Request request = new Request();
               request.target = endpoint;
               this.entries.add(request);
            } else {
               this.setError("public key is unknown");
            }
         } else {
            this.setError("location is unknown");
         }
      }

   }

   /**
    * Keeps only the first error and ignores later calls. For example, "public key is unknown" set
    * in the constructor is still reported after a later "send error".
    */
   private void setError(String error) {
      if(this.error == null) {
         this.error = error;
         Log2.logError(new StringBuilder("Can\'t get list of channel users for ").append(this.channel).append(" (").append(this.error).append(")").toString());
      }

   }

   @Override
   protected final byte[] buildPayload(@NonNull Request request) {
      Connection connection = request.connection;
      if(connection != null) {
         StringBuilder builder = new StringBuilder("{\"").append("command").append("\":\"").append("get_subscribers_ex").append("\"");
         // Only AdhocChat requests name the channel, giving
         // {"command":"get_subscribers_ex","channel":"..."}. Other channels send the bare command,
         // encoded with the location key read in the constructor.
         if(this.privateOwner) {
            builder.append(",\"").append("channel").append("\":");
            builder.append(JSONObject.quote(this.channel.getName()));
         }

         return MessageEncoder.encodeSigned(false, StringUtils.toUtf8Bytes(builder.append("}").toString()), this.name, connection.getKey(), connection.getRemote(), this.tag, null, null, this.publicKey, false);
      }

      // Without a connection there is nothing to sign with, so this records "no connection" and
      // returns null in place of a payload.
      this.setError("no connection");
      return null;
   }

   @Override
   protected final void onResponse(Request request) {
      PacketParser response = request.parser;
      // Only packet type 0 is parsed. Any other type, or a request with no parser, marks the
      // worker closing with "bad response".
      if(response != null && response.getPacketType() == 0) {
         try {
            JSONObject object = new JSONObject(response.getBodyString());
            String error = object.optString("error");
            if(error.length() == 0) {
               this.received = true;
               ContactList contacts = this.request.getConversation();
               // The total is taken only from the first page, so later pages that repeat or omit
               // users_online do not reset the countdown. A missing field yields -1.
               if(this.onlineCount < 0) {
                  this.onlineRemaining = this.onlineCount = object.optInt("users_online", -1);
               }

               JSONArray subscribers = object.optJSONArray("subscribers");
               if(subscribers != null) {
                  int i = 0;
                  while(i < subscribers.length()) {
                     JSONObject subscriber = subscribers.optJSONObject(i);
                     if(subscriber != null) {
                        String name = subscriber.optString("n");
                        // Entries with no name create no user, but they still count down
                        // onlineRemaining below.
                        if(!ImageUtils.isEmpty(name)) {
                           String linkId = subscriber.optString("c");
                           ExternalLink link = null;
                           if(!ImageUtils.isEmpty(linkId)) {
                              link = contacts.getExternalLink(linkId);
                              // An unknown crosslink id is only logged. The user is still added,
                              // with a null link.
                              if(link == null) {
                                 Log2.logError("An unknown crosslink [" + linkId + "] is referenced by the online user list of " + this.channel);
                              }
                           }

                           ChannelUser user = BaseChannelUser.createFullUser(name, null, subscriber.optInt("r"), subscriber.optInt("u"), link, null);
                           this.onlineUsers.add(user);
                        }
                     }

                     i++;
                     this.onlineRemaining--;
                  }
               }

               ChatEntry channel = this.channel;
               // Offline names are plain strings rather than objects, and they are read only when
               // the channel's kind is adhoc.
               if(channel != null && channel.getKind() == ChatEntry.KIND_ADHOC) {
                  if(this.offlineCount < 0) {
                     this.offlineRemaining = this.offlineCount = object.optInt("users_offline", -1);
                  }

                  JSONArray offline = object.optJSONArray("subscribers_offline");
                  if(offline != null) {
                     int i = 0;
                     while(i < offline.length()) {
                        String name = offline.optString(i);
                        if(!ImageUtils.isEmpty(name)) {
                           this.offlineUsers.add(BaseChannelUser.createUser(name));
                        }

                        i++;
                        this.offlineRemaining--;
                     }
                  }
               }

               // More pages are pending: keep the request open and ask for the next packet
               if(!this.privateOwner && (this.onlineRemaining > 0 || this.offlineRemaining > 0)) {
                  // Example: users_online is 120 and the first packet lists 50 entries, so
                  // onlineRemaining is 70 and the request stays open for the next packet. A
                  // missing total gives -1 and ends paging at once, and AdhocChat requests never
                  // page.
                  request.complete = false;
                  response.nextPacket();
               }
            } else {
               // A server-reported error marks the worker closing, so isSuccessful is false even
               // if earlier pages were received.
               this.closing = true;
               this.setError(error);
            }
         } catch (Throwable e) {
            this.closing = true;
            this.setError("bad json: " + e);
         }
      } else {
         this.closing = true;
         this.setError("bad response");
      }

      // The worker's completed flag follows the request. The request was left incomplete above
      // while pages are still pending.
      this.completed = request.complete;
   }

   @Override
   protected final void onSendError(Request request) {
      this.closing = true;
      this.setError("send error");
      super.onSendError(request);
   }

   @Override
   protected final Connection openConnection(Request request) {
      return this.createMessage(1);
   }

   @Override
   protected final int getTimeout() {
      return 5000;
   }

   /**
    * A read error ends the worker without setting an error or closing. isSuccessful then depends
    * only on whether an earlier reply was parsed.
    */
   @Override
   protected final void onReadError(Request request) {
      this.completed = true;
   }

   public final String getError() {
      return this.error;
   }

   public final SortedObjectList getOfflineUsers() {
      return this.offlineUsers;
   }

   public final SortedObjectList getOnlineUsers() {
      return this.onlineUsers;
   }

   /**
    * True only when at least one reply was parsed without a server error and nothing marked the
    * worker closing.
    */
   public final boolean isSuccessful() {
      return this.received && !this.closing;
   }
}
