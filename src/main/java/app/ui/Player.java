/*
 * Declares one contract for alert output: boolean queries keyed by a Signal, commands without
 * arguments, calls that pair a Contact with a ChannelUser and optional text, and a nested
 * Articulation enum built from integer codes. No shared state or required call order is defined
 * here; implementations decide both.
 */
package app.ui;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.contacts.model.ChannelUser;
import app.contacts.model.Contact;
import app.core.Signal;
import app.settings2.SettingEntry;

/**
 * The app's alert sounds, speech and vibrations, under the names its callers use. Only parameters
 * marked Nullable are declared to accept null: the listener of bindItem, both arguments of
 * requestFocus and the listener of registerCallback, the signal of isSelected, and both arguments
 * of canHandle. The Articulation and the sound setting are marked NonNull.
 */
public interface Player {
   boolean isActiveItem(Signal signal);

   /**
    * fromCode below never returns null, so its result can be passed here directly without a null
    * check.
    */
   void setArticulation(@NonNull Articulation articulation);

   void playItem(Contact contact, ChannelUser channelUser, String text);

   boolean bindItem(Signal signal, @Nullable PermissionCallback listener);

   void enqueueItem(Contact contact, ChannelUser channelUser);

   void requestFocus(@Nullable Contact contact, @Nullable LifecycleListener listener);

   void resetQueue();

   void setTitle(Contact contact, String text);

   boolean hasPrevious();

   void scheduleItem(Contact contact, ChannelUser channelUser, String text);

   void onItemChanged(Contact contact, ChannelUser channelUser);

   void registerCallback(String text, @Nullable LifecycleListener listener);

   boolean isLocked(Signal signal);

   void registerCallbackFor(Contact contact, ChannelUser channelUser, String text);

   boolean isQueued(Signal signal);

   void stopPlayback();

   boolean isPaused(Signal signal);

   boolean isLoading(Signal signal);

   void pausePlayback();

   boolean isRepeating();

   void skipNext();

   boolean isShuffled();

   boolean hasNext();

   boolean isFavorite(Signal signal);

   void playTrack();

   boolean isDownloaded(Signal signal);

   boolean isExpanded(Signal signal);

   void clearSelection();

   void refreshView();

   boolean isSelected(@Nullable Signal signal);

   boolean isEnabled();

   boolean isBuffering();

   boolean isReady();

   boolean isMuted(Signal signal);

   void startPlayback();

   void skipPrevious();

   boolean isHidden(Signal signal);

   void removeItem(Signal signal);

   void toggleRepeat();

   void toggleShuffle();

   boolean isVisible(Signal signal);

   boolean isCurrent(Signal signal);

   void submitResults(@NonNull SettingEntry<String> setting);

   boolean isCached(Signal signal);

   boolean isPinned(Signal signal);

   boolean isPlaying();

   boolean canHandle(@Nullable AlertSettings settings, @Nullable Signal signal);

   boolean isStopped();

   void fastForward();

   void rewind();

   boolean isMarked(Signal signal);

   /**
    * Four styles chosen from integer codes by fromCode rather than by ordinal. The codes are not
    * the ordinals: SHORT is code 1 and ordinal 1, but STACCATO is code 3 and ordinal 2.
    */
   public static enum Articulation {
      NONE,
      SHORT,
      STACCATO,
      RAPID;

      @NonNull
      public static app.ui.Player.Articulation fromCode(int code) {
         // Codes are tested in the order -1, 1, 3: for example -1 gives NONE, 1 gives SHORT and 3
         // gives STACCATO.
         if (code != -1) {
            if (code != 1) {
               // Every other value, such as 0, 2 or 42, falls through to RAPID, so every int maps
               // to some constant and the result is never null.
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
