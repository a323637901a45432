/*
 * Receives the response to an invitation request and passes an invitation code, with the download
 * and share links, to the sender. Success and failure both first clear the session's registration
 * and cancel the "send invitations" timer task. Because the constructor sets useSimpleLinks, an
 * error is handled like a reply with no body.
 */
package app.chat;

import app.connection.Network;
import app.connection.TransferCallback;
import app.core.StringUtils;
import app.core2.TimerManager;
import app.util2.SortedObjectList;

import org.json.JSONObject;

final class InvitationListener implements TransferCallback {
   final InvitationSender parent;
   final Network session;
   final SortedObjectList downloadLink;
   final SortedObjectList shareLink;
   final boolean useSimpleLinks;

   @Override
   public final void onData(Network type, byte[][] bytes) {
      this.session.register(null);
      TimerManager.getInstance().cancelTask("send invitations");
      String s = null;

      // Any failure to decode or parse leaves the code null, while a reply without a code field
      // gives optString's empty default.
      try {
         String text = StringUtils.decodeToString(bytes);
         JSONObject data = new JSONObject(text == null ? "" : text);
         s = data.optString("code");
      } catch (Exception ignored) {
      }

      this.parent.onComplete(s, this.downloadLink, this.shareLink);
   }

   @Override
   public final void onError(Network type, int code, String message) {
      if (this.useSimpleLinks) {
         Log2.logInfo(
                 new StringBuilder().append("Failed to generate invitation (").append(message).append("), sending simple download links").toString()
         );
         // Null bytes go through onData, so the sender still receives the links, as the log
         // message says.
         this.onData(type, null);
      } else {
         Log2.logInfo(new StringBuilder().append("Failed to generate invitation (").append(message).append(")").toString());
         this.session.register(null);
         TimerManager.getInstance().cancelTask("send invitations");
         this.parent.onFailure();
      }
   }

   InvitationListener(InvitationSender owner, Network session, SortedObjectList download, SortedObjectList share) {
      this.parent = owner;
      this.session = session;
      this.downloadLink = download;
      this.shareLink = share;
      this.useSimpleLinks = true;
   }
}
