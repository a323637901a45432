/*
 * Holds the state of an outgoing tunnel to one contact: its relay node and security, its audio
 * sink and cipher, a retry delay, and timing checks. offerNode and configure set up the route, and
 * advanceDelay steps the retry delay. markActivity and markStarted feed isTimedOut and
 * isRecentlyStarted.
 */
package app.chat;

import androidx.annotation.NonNull;
import app.channel.ChatEntry;
import app.crypto.Cipher;
import app.ui.ProxyEndpoint;

import android.os.SystemClock;

import com.seldezo.platform.audio.AgcConfig;

public final class TunnelOut extends ContactTunnelBase {
   private boolean started;
   /**
    * Starts at -1, so the first advanceDelay gives a delay of 0.
    */
   private int backoffMs = -1;
   private int delayMs = 0;
   private long lastActivityMs;
   private ProxyEndpoint node;
   private boolean secure;
   private AgcConfig audioSink;
   private String tag;

   public TunnelOut(@NonNull ChatEntry contact) {
      super(contact);
      this.lastActivityMs = this.createdAt;
   }

   /**
    * Sets the delay to the previous backoff plus 600 ms, or to 0 once backoff reaches 10000 or is
    * negative, then stores the delay as the new backoff. From the start the delays run 0, 600,
    * 1200, ... 9600, 10200, then 0 again. setBackoffMs can shift this sequence.
    */
   public final void advanceDelay() {
      int backoff = this.backoffMs;
      if (backoff >= 0 && backoff < 10000) {
         this.delayMs = backoff + 600;
      } else {
         this.delayMs = 0;
      }

      this.backoffMs = this.delayMs;
   }

   /**
    * True once 60 s of elapsed realtime have passed since the last activity, which starts at the
    * creation time.
    */
   public final boolean isTimedOut() {
      return this.lastActivityMs + 60000L <= SystemClock.elapsedRealtime();
   }

   public final boolean isStarted() {
      return this.started;
   }

   /**
    * Needs both the started mark and an update within the last 15 s.
    */
   public final boolean isRecentlyStarted() {
      return this.updatedAt + 15000L > SystemClock.elapsedRealtime() && this.started;
   }

   /**
    * A usable node always updates the tunnel id. It replaces the stored node and its security flag
    * only when no node is stored or the stored one is unusable, and null or unusable nodes are
    * ignored.
    */
   public final void offerNode(ProxyEndpoint node, int id, boolean secure) {
      if (node != null && node.isUsable()) {
         this.tunnelId = id;
         if (this.node == null || !this.node.isUsable()) {
            this.node = node;
            this.secure = secure;
         }
      }
   }

   public final void configure(int mode, AgcConfig sink, Cipher cipher) {
      this.mode = mode;
      this.audioSink = sink;
      this.key = cipher;
   }

   public final void markActivity() {
      this.lastActivityMs = SystemClock.elapsedRealtime();
   }

   @Override
   public final String toString() {
      StringBuilder result = new StringBuilder();
      // The description starts with "encrypted" only when a cipher is set.
      if (this.key != null) {
         result.append("encrypted ");
      } else {
         result.append("unencrypted ");
      }

      result.append("tunnel out [");
      result.append(this.tunnelId);
      result.append("] to ");
      result.append(this.contact);
      if (this.audioSink != null) {
         result.append(" (");
         result.append(this.audioSink);
         result.append(")");
      }

      return result.toString();
   }

   @NonNull
   @Override
   public final ChatEntry getContact() {
      return this.contact;
   }

   @Override
   public final void setContact(@NonNull ChatEntry chatEntry) {
      this.contact = chatEntry;
   }

   public final ProxyEndpoint getNode() {
      return this.node;
   }

   public final AgcConfig getAudioSink() {
      return this.audioSink;
   }

   public final int getDelayMs() {
      return this.delayMs;
   }

   public final boolean isSecure() {
      return this.secure;
   }

   public final void setBackoffMs(int value) {
      this.backoffMs = value;
   }

   /**
    * The history item id of the message the tunnel carries (uid of message_pause).
    */
   public final String getTag() {
      return this.tag;
   }

   public final void setTag(String tag) {
      this.tag = tag;
   }

   public final void markStarted() {
      this.started = true;
   }
}
