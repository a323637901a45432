package app.ui;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.contacts.model.ChannelUser;
import app.contacts.model.Contact;
import app.core.Signal;
import app.settings2.SettingEntry;

/**
 * Only parameters marked Nullable are declared to accept null. Those are the callback of
 * playWithCallback, both arguments of announceContact, the signal of playIfSet, and both arguments
 * of playForSettings. The Articulation and the voice setting are marked NonNull.
 */
public interface Player {
   boolean playMessageStart(Signal signal);

   boolean playMessageEnd(Signal signal);

   void stopAll();

   void setArticulation(@NonNull Articulation articulation);

   boolean playOutgoingStart(Signal signal);

   void announceMessage(Contact contact, ChannelUser channelUser, String text);

   boolean playOutgoingEnd(Signal signal);

   void stopMessage();

   boolean playWithCallback(Signal signal, @Nullable PermissionCallback callback);

   boolean isPlaying();

   void stopOutgoing();

   void announceSender(Contact contact, ChannelUser channelUser);

   void announceContact(@Nullable Contact contact, @Nullable LifecycleListener listener);

   boolean isMessagePlaying();

   boolean isAlertPlaying();

   boolean playConnected(Signal signal);

   void release();

   void pause();

   void announceContactText(Contact contact, String text);

   boolean playDisconnected(Signal signal);

   boolean playError(Signal signal);

   void resume();

   void stopAlert();

   boolean playIfSet(@Nullable Signal signal);

   boolean isMuted();

   void announceAlert(Contact contact, ChannelUser channelUser, String text);

   boolean isPaused();

   boolean isReady();

   void announceChannelUser(Contact contact, ChannelUser channelUser);

   boolean isEmergencyPlaying();

   boolean playAlert(Signal signal);

   void speak(String text, @Nullable LifecycleListener listener);

   void stopEmergency();

   void stopCallAlert();

   boolean playCallAlert(Signal signal);

   boolean playLocationAlert(Signal signal);

   void preload(Signal signal);

   void mute();

   void unmute();

   boolean playTextMessage(Signal signal);

   boolean playImageMessage(Signal signal);

   void setVoice(@NonNull SettingEntry<String> setting);

   void announceText(Contact contact, ChannelUser channelUser, String text);

   boolean playEmergency(Signal signal);

   boolean playNotification(Signal signal);

   boolean isCallAlertPlaying();

   boolean playForSettings(@Nullable AlertSettings settings, @Nullable Signal signal);

   boolean isSpeaking();

   void reset();

   void reload();

   boolean playStatusChange(Signal signal);

   /**
    * The declaration order here is not the external code. STACCATO has ordinal 2 but code 3, so
    * ordinal() must not be used where fromCode's input is expected.
    */
   public static enum Articulation {
      NONE,
      SHORT,
      STACCATO,
      RAPID;

      /**
       * The result is never null. -1 gives NONE, 1 gives SHORT and 3 gives STACCATO. Every other
       * int, including 0, 2 and any unknown value, falls through to RAPID.
       */
      @NonNull
      public static app.ui.Player.Articulation fromCode(int code) {
         if (code != -1) {
            if (code != 1) {
               // RAPID is the catch-all branch. Any new constant needs its own check placed before
               // this line, or its code will map to RAPID.
               return code != 3 ? RAPID : STACCATO;
            } else {
               return SHORT;
            }
         } else {
            return NONE;
         }
      }
   }
}
