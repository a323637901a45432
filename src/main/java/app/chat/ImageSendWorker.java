package app.chat;

import androidx.annotation.NonNull;

import app.account.Account2;
import app.channel.Channel2;
import app.channel.ChatEntry;
import contacts.ContactList;
import app.connection.Connection;
import app.connection.MessageEncoder;
import app.connection.PacketParser;
import app.contacts.model.Contact;
import app.crypto.Cipher;
import app.crypto.Key;
import app.core2.ImageUtils;
import app.ui.NamedItem;
import app.ui.ProxyEndpoint;
import app.util2.StringUtils;

import dispatch.DispatchRequest;

import org.json.JSONObject;

/**
 * Sends one JSON image command to every eligible endpoint of the recipient. The response callbacks
 * fill in sent, vid, recipients, rid and errorText.
 */
public final class ImageSendWorker extends SendWorker {
  private boolean sent;
  private int recipients;
  private long rid;
  @NonNull
  private final NamedItem author;
  private final Contact recipient;
  private final Cipher encryptionKey;
  private final byte[] payload;
  private String errorText;
  private String vid;

  public ImageSendWorker(
      SessionManager request,
      Contact recipient,
      String[] serverPath,
      String cid,
      String type,
      long stsMillis,
      long ttsMillis,
      String contentType,
      Cipher credentials,
      boolean ftpOnly,
      String subchannel,
      String tagString,
      @NonNull NamedItem author) {
    super(request);

    // With a null recipient, payload stays null and no entries are added, so the worker completes
    // on its first pass.
    byte[] payload = null;
    this.recipient = recipient;
    this.encryptionKey = credentials;
    this.author = author;


    if (recipient != null) {
      // JSON is built by hand. String values go through JSONObject.quote for escaping.
      StringBuilder str = new StringBuilder("{\"").append("command").append("\":\"").append("image").append("\",\"");
      str.append("ct");
      str.append("\":");
      str.append(JSONObject.quote(contentType));
      str.append(",\"");
      str.append("id");
      str.append("\":");
      str.append(JSONObject.quote(cid));
      str.append(",\"");
      str.append("to");
      str.append("\":");
      str.append(JSONObject.quote(recipient.getName()));
      str.append(",\"");
      str.append("s");
      str.append("\":");
      // A null type is written as the quoted text "null".
      str.append(JSONObject.quote(String.valueOf(type)));
      str.append(",\"");
      str.append("sts");
      str.append("\":");
      // Integer division truncates: 1999 ms becomes 1.
      str.append(stsMillis / 1000L);
      str.append(",\"");
      str.append("tts");
      str.append("\":");
      str.append(ttsMillis / 1000L);
      // Only the first two server paths are used, as server and alt_server.
      if (serverPath != null) {
        if (serverPath.length > 0) {
          str.append(",\"").append("server").append("\":");
          str.append(JSONObject.quote(serverPath[0]));
        }

        if (serverPath.length > 1) {
          str.append(",\"").append("alt_server").append("\":");
          str.append(JSONObject.quote(serverPath[1]));
        }
      }

      // Empty subchannel and tag are omitted entirely.
      if (!ImageUtils.isEmpty(subchannel)) {
        str.append(",\"");
        str.append("subchannel");
        str.append("\":");
        str.append(JSONObject.quote(subchannel));
      }

      if (!ImageUtils.isEmpty(tagString)) {
        str.append(",\"");
        str.append("for");
        str.append("\":");
        str.append(JSONObject.quote(tagString));
      }

      str.append(DispatchRequest.callIdJsonFragment(recipient));
      ContactList contactList = request.getConversation();
      // Company fields appear only for a Channel2 with a controller. A missing company name falls
      // back to the user's custom status, and nulls are written as "".
      if (recipient instanceof Channel2 && ((Channel2) recipient).getController() != null) {
        String company = contactList.getCompanyName();
        if (ImageUtils.isEmpty(company)) {
          company = ((Account2) request.getCurrentUser()).getCustomStatus();
        }
        str.append(",\"").append("company_name").append("\":");
        str.append(JSONObject.quote(company == null ? "" : company));
        str.append(",\"");
        str.append("company_logo");
        str.append("\":");
        String logo = contactList.getCompanyLogo();
        str.append(JSONObject.quote(logo == null ? "" : logo));
      }
      str.append(",\"").append("author_full_name").append("\":");
      String labelDefault = author.getLabel();
      // A null author label is sent as "". The payload holds the UTF-8 bytes.
      payload = StringUtils.toUtf8Bytes(str.append(JSONObject.quote(labelDefault != null ? labelDefault : "")).append("}").toString());

      // ftpOnly limits only an unlocked kind-0 recipient whose status is not 1. Such a recipient
      // gets only endpoints with timeout 30.
      for(ProxyEndpoint target : recipient.getMessages()) {
        if (target != null && (recipient.isLocked() || !ftpOnly || recipient.getKind() != ChatEntry.KIND_USER || recipient.getStatus() == 1 || target.getTimeout() == 30)) {
          SendWorker.Request sender = new SendWorker.Request();
          sender.target = target;
          entries.add(sender);
        }
      }
    }
    this.payload = payload;
  }

  @Override
  protected final byte[] buildPayload(@NonNull SendWorker.Request entry) {
    Connection connection = entry.connection;
    Contact contact = this.recipient;
    if (connection != null && contact != null) {
      Key destKey = contact.getLocation();
      if (destKey == null && contact.getKind() == ChatEntry.KIND_USER) {
        destKey = this.request.findChannel(contact);
        contact.setLocation(destKey);
      }

      if (destKey != null) {
        return MessageEncoder.encodeWithOptions(
            false,
            this.payload,
            this.name,
            connection.getKey(),
            connection.getRemote(),
            true,
            this.tag,
            this.request.getCurrentChannelName(),
            null,
            destKey,
            this.encryptionKey,
            false);
      }

      StringBuilder message = new StringBuilder();
      message.append("Failed to send an image to ");
      message.append(this.recipient);
      message.append(" (");
      Log2.logError(message.append(entry.target).append(", no public key)").toString());
    }

    return null;
  }

  @Override
  protected final int getTimeout() {
    // Gives a read deadline 15000 ms after the write finishes.
    return 5000;
  }

  @Override
  protected final Connection openConnection(SendWorker.Request client) {
    // Every entry gets its own UdpConnection with method type 1.
    return createMessage(1);
  }

  public final int getRecipients() {
    return this.recipients;
  }

  public final long getRid() {
    return this.rid;
  }

  public final String getErrorText() {
    return this.errorText;
  }

  public final String getVid() {
    return this.vid;
  }

  public final boolean isSent() {
    return this.sent;
  }

  @Override
  protected final void onReadError(SendWorker.Request entry) {
    this.errorText = "read error";
    StringBuilder message = new StringBuilder();
    message.append("Failed to send an image to ");
    message.append(this.recipient);
    message.append(" (");
    Log2.logError(message.append(entry.target).append(", read error)").toString());
    super.onReadError(entry);
  }

  @Override
  protected final void onResponse(SendWorker.Request entry) {
    boolean success = false;
    PacketParser parser = entry.parser;
    if (parser != null && parser.getPacketType() == 0) {
      try {
        JSONObject result = new JSONObject(parser.getBodyString());
        if ((this.errorText = result.optString("error", "")).length() == 0) {
          success = true;
          this.vid = ImageUtils.emptyToNull(result.optString("vid", ""));
          this.recipients = result.optInt("recipients");
          this.rid = result.optLong("rid");
          success = true;
        }
      } catch (Throwable e) {
        this.errorText = "can't parse";
      }
    } else {
      this.errorText = "unrecognized content";
    }
    if (success) {
      this.sent = true;
      StringBuilder message = new StringBuilder();
      message.append("Sent an image to ");
      message.append(this.recipient);
      message.append(" (");
      Log2.logError(message.append(entry.target).append(")").toString());
    } else {
      StringBuilder message = new StringBuilder();
      message.append("Failed to send an image to ");
      message.append(this.recipient);
      message.append(" (");
      message.append(entry.target);
      message.append(", error: ");
      message.append(this.errorText);
      message.append(")");
      Log2.logInfo(message.toString());
    }
  }

  @Override
  protected final void onSendError(SendWorker.Request entry) {
    this.errorText = "send error";
    StringBuilder message = new StringBuilder();
    message.append("Failed to send an image to ");
    message.append(this.recipient);
    message.append(" (");
    Log2.logError(message.append(entry.target).append(", send error)").toString());
    super.onSendError(entry);
  }
}
