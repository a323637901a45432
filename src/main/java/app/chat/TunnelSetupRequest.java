/*
 * Sends a message_setup command for one contact to each of its endpoints. Each endpoint can get up
 * to two requests, one built with false and one built with true, logged as UDP and TCP.
 * buildPayload builds the JSON per request and, when a cipher is given, adds the cipher tag signed
 * with the contact's public key. onResponse records whether any attempt returned a valid message
 * id and tells the listener which endpoint and transport it was. It also notes a background
 * refusal that callers can read through isInBackground.
 */
package app.chat;

import app.channel.ChatEntry;
import app.connection.Connection;
import app.connection.MessageEncoder;
import app.connection.PacketParser;
import app.connection.RelayServer;
import app.core2.ImageUtils;
import app.crypto.Cipher;
import app.crypto.Key;
import app.ui.ProxyEndpoint;
import app.util2.StringUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import org.json.JSONObject;

public final class TunnelSetupRequest extends SendWorker {
   /**
    * Set once any single request gets a message id of 0 or more, and never cleared.
    */
   private boolean sent;
   /**
    * Sticky: once any reply carries the "iOS in background" error, this stays true for the rest of
    * the worker's life.
    */
   private boolean inBackground;
   private TunnelSetupRequest.TunnelSetupListener listener;
   private final ChatEntry contact;
   private final String codec;
   private final byte[] codecHeader;
   private final int duration;
   private final Cipher cipher;
   private final String eid;
   private final String uid;

   public TunnelSetupRequest(SessionManager manager, ChatEntry contact, String codec, byte[] codecHeader, int duration, Cipher cipher, String eid, String uid) {
      super(manager);
      this.contact = contact;
      this.codec = codec;
      this.codecHeader = codecHeader;
      this.duration = duration;
      this.cipher = cipher;
      this.eid = eid;
      this.uid = uid;
      if(contact != null) {
         for(ProxyEndpoint endpoint : (ArrayList<ProxyEndpoint>)(ArrayList)contact.getMessages()) {
            if(endpoint != null) {
               if(!RelayServer.getInstance().isTcpOnly()) {
                  // Skipped when the relay is TCP-only. Example: an endpoint with timeout 30 on a
                  // relay that is not TCP-only gets two requests, while timeout 5 on a TCP-only
                  // relay gets none.
                  this.entries.add(new TcpRequest(endpoint, false));
               }

               if(endpoint.getTimeout() > 10) {
                  this.entries.add(new TcpRequest(endpoint, true));
               }
            }
         }
      }

      if(!this.entries.isEmpty()) {
         // With no usable endpoint nothing is queued and nothing is logged.
         Log2.logInfo("Sending tunnel setup to " + contact + " at " + this.entries.toString());
      }

   }

   @Override
   protected final byte[] buildPayload(@NonNull Request request) {
      ChatEntry contact = this.contact;
      String key = null;
      if(contact != null) {
         Connection connection = request.connection;
         if(connection != null) {
            // A key field is produced only when a cipher was given. Without one the command
            // carries no key.
            if(this.cipher != null) {
               Key publicKey = contact.getPublicKey();
               // A user contact without a public key gets one looked up through findChannel, and
               // the result is stored on the contact with setLocation even when it is null.
               if(publicKey == null && this.contact.getKind() == ChatEntry.KIND_USER) {
                  publicKey = this.request.findChannel(this.contact);
                  this.contact.setLocation(publicKey);
               }

               if(publicKey != null) {
                  key = Crypto.getInstance().encode(publicKey.sign(this.cipher.getTag()));
               } else {
                  key = null;
               }

               // A missing key or an empty encoding aborts the payload by returning null, so no
               // setup is sent without the key once a cipher was requested.
               if(key == null || key.length() == 0) {
                  Log2.logError("Failed to serialize encryption key");
                  return null;
               }
            }

            StringBuffer buffer = new StringBuffer("{");
            buffer.append("\"");
            buffer.append("command");
            buffer.append("\":\"");
            buffer.append("message_setup");
            buffer.append("\"");
            buffer.append(",\"");
            buffer.append("to");
            buffer.append("\":");
            buffer.append(JSONObject.quote(this.contact.getName()));
            buffer.append(",\"");
            buffer.append("codec");
            buffer.append("\":\"");
            // The codec is inserted between quotes without JSONObject.quote, unlike the name, eid
            // and uid.
            buffer.append(this.codec);
            buffer.append("\"");
            buffer.append(",\"");
            buffer.append("duration");
            buffer.append("\":");
            buffer.append(this.duration);
            buffer.append(",\"");
            buffer.append("codec_header");
            buffer.append("\":\"");
            // With no codec header the field is still sent, as an empty string.
            buffer.append(this.codecHeader != null ? Crypto.getInstance().encode(this.codecHeader) : "");
            buffer.append("\"");
            if(key != null) {
               buffer.append(",\"");
               buffer.append("key");
               buffer.append("\":\"");
               buffer.append(key);
               buffer.append("\"");
            }

            if(!ImageUtils.isEmpty(this.eid)) {
               buffer.append(",\"");
               buffer.append("eid");
               buffer.append("\":");
               buffer.append(JSONObject.quote(this.eid));
            }

            if(!ImageUtils.isEmpty(this.uid)) {
               buffer.append(",\"");
               buffer.append("uid");
               buffer.append("\":");
               buffer.append(JSONObject.quote(this.uid));
            }

            // The command is encoded with the manager's current channel name.
            return MessageEncoder.encodeWithOptions(false, StringUtils.toUtf8Bytes(buffer.append("}").toString()), this.name, connection.getKey(), connection.getRemote(), true, this.tag, this.request.getCurrentChannelName(), null, null, null, false);
         }
      }

      // Reached when there is no contact or no connection.
      return null;
   }

   @Override
   protected final void onResponse(Request request) {
      PacketParser response = request.parser;
      int messageId = -1;
      String error = "unknown";
      // Any non-zero packet type or missing parser keeps the error text "unknown" and the message
      // id at -1.
      if(response != null && response.getPacketType() == 0) {
         try {
            JSONObject object = new JSONObject(response.getBodyString());
            // The status comparison ignores case. A success without a usable message_id is logged
            // as "invalid id".
            if(object.optString("status").equalsIgnoreCase("success")) {
               messageId = object.optInt("message_id", -1);
               if(messageId < 0) {
                  error = "invalid id";
               }
            } else {
               error = object.optString("error", "");
               this.inBackground |= StringUtils.compare(error, "iOS in background") == 0;
            }
         } catch (Throwable e) {
            error = "invalid json";
         }
      }

      TcpRequest tcpRequest = (TcpRequest)request;
      String tcp = "TCP ";
      // Each successful request notifies the listener, so one endpoint that got both transports
      // can report twice.
      if(messageId >= 0) {
         this.sent = true;
         Log2.logError(new StringBuilder("Sent tunnel setup to ").append(this.contact).append(" (").append(!tcpRequest.useTcp ? "UDP " : tcp).append(tcpRequest.target).append(")").toString());
         TunnelSetupRequest.TunnelSetupListener listener = this.listener;
         if(listener != null) {
            listener.onSetupSent(tcpRequest.target, messageId, tcpRequest.useTcp);
         }
      } else {
         Log2.logError(new StringBuilder("Failed to send tunnel setup to ").append(this.contact).append(" (").append(!tcpRequest.useTcp ? "UDP " : tcp).append(tcpRequest.target).append("; ").append(error).append(")").toString());
      }

   }

   @Override
   protected final void onReadError(Request request) {
      TcpRequest tcpRequest = (TcpRequest)request;
      Log2.logError(new StringBuilder("Failed to send tunnel setup to ").append(this.contact).append(" (").append(tcpRequest.useTcp ? "TCP " : "UDP ").append(tcpRequest.target).append(", read error)").toString());
      super.onReadError(request);
   }

   @Override
   protected final void onSendError(Request request) {
      TcpRequest tcpRequest = (TcpRequest)request;
      Log2.logError(new StringBuilder("Failed to send tunnel setup to ").append(this.contact).append(" (").append(tcpRequest.useTcp ? "TCP " : "UDP ").append(tcpRequest.target).append(", send error)").toString());
      super.onSendError(request);
   }

   @Override
   protected final Connection openConnection(Request request) {
      // A request built with the TCP flag opens connection kind 3 and the other kind opens 2.
      return this.createMessage(((TcpRequest)request).useTcp ? 3 : 2);
   }

   @Override
   protected final int getTimeout() {
      return 5000;
   }

   public final boolean isInBackground() {
      return this.inBackground;
   }

   public final boolean isSent() {
      return this.sent;
   }

   public final void setListener(TunnelSetupRequest.TunnelSetupListener setupListener) {
      this.listener = setupListener;
   }

   public interface TunnelSetupListener {
      void onSetupSent(ProxyEndpoint endpoint, int messageId, boolean useTcp);
   }
}
