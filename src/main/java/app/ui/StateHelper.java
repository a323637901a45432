/*
 * Static queries and event hooks keyed by a Player, most also taking a Signal, contact, user or
 * listener. As written, every boolean method returns false and every void method returns with no
 * effect, whatever arguments arrive. Callers therefore get the same answers for any player, and no
 * call order matters.
 */
package app.ui;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.contacts.model.ChannelUser;
import app.contacts.model.Contact;
import app.core.Signal;
import app.settings2.SettingEntry;

public final class StateHelper {

    /**
     * Returns false regardless of arguments, so a caller branching on it always takes the false
     * path.
     */
    public static boolean isQueued(Player player, Signal signal) {
        return false;
    }

    public static boolean isRunning(Player player, Signal signal) {
        return false;
    }

    public static boolean isCancelled(Player player, Signal signal) {
        return false;
    }

    public static boolean isIdle(Player player, Signal signal) {
        return false;
    }

    public static boolean hasError(Player player, Signal signal) {
        return false;
    }

    public static boolean isExpired(Player player, Signal signal) {
        return false;
    }

    public static boolean isReady(Player player, Signal signal) {
        return false;
    }

    /**
     * The signal may be null; the answer is false either way.
     */
    public static boolean canAdvance(Player player, @Nullable Signal signal) {
        return false;
    }

    /**
     * Leaves the player untouched; nothing here holds state to clear.
     */
    public static void reset(Player player) {
    }

    public static boolean isSelected(Player player, Signal signal) {
        return false;
    }

    public static boolean isVisible(Player player, Signal signal) {
        return false;
    }

    /**
     * Settings and signal may both be null, and every combination gives false.
     */
    public static boolean matchesFilter(Player player, @Nullable AlertSettings settings,
                                        @Nullable Signal signal) {
        return false;
    }

    public static void setSource(Player player, @NonNull
            SettingEntry signal) {
    }

    /**
     * The lifecycle hooks from onStart to onUpdate take only the player and do nothing, so no
     * order among them is enforced here.
     */
    public static void onStart(Player player) {
    }

    public static void onStop(Player player) {
    }

    public static void onResume(Player player) {
    }

    public static void onPause(Player player) {
    }

    public static void onDestroy(Player player) {
    }

    public static void onRefresh(Player player) {
    }

    public static void onClear(Player player) {
    }

    public static void onConnect(Player player) {
    }

    public static void onDisconnect(Player player) {
    }

    public static void onFinish(Player player) {
    }

    public static void onUpdate(Player player) {
    }

    /**
     * Ignores the articulation value; later queries still return false.
     */
    public static void setState(Player player, @NonNull Player.Articulation articulation) {
    }

    /**
     * Accepts a null callback; nothing is started and the callback is never invoked.
     */
    public static void startTask(Player player, String taskId,
                                 @Nullable LifecycleListener callback) {
    }

    /**
     * Neither the contact nor the watcher is stored or called.
     */
    public static void attachListener(Player player, @Nullable Contact contact,
                                      @Nullable LifecycleListener watcher) {
    }

    public static boolean isEnabled(Player player) {
        return false;
    }

    /**
     * The notify methods drop their contact, user and message, so no listener hears of them.
     */
    public static void notifyProgress(Player player, Contact contact, String message) {
    }

    public static void notifyResult(Player player, Contact contact, ChannelUser user,
                                    String value) {
    }

    public static void notifyStart(Player player, Contact contact, ChannelUser user) {
    }

    public static void notifyFinish(Player player, Contact contact, ChannelUser user) {
    }

    public static void notifyError(Player player, Contact contact, ChannelUser user,
                                   String message) {
    }

    public static void notifyWarning(Player player, Contact contact, ChannelUser user,
                                     String message) {
    }

    /**
     * Like canSkip and canCancel, this is always false, so callers see every task as not
     * retryable, skippable or cancellable.
     */
    public static boolean canRetryTask(Player player, Signal signal) {
        return false;
    }

    public static boolean canSkip(Player player, Signal signal) {
        return false;
    }

    public static boolean canCancel(Player player, Signal signal) {
        return false;
    }

    /**
     * No pending or failed state is tracked, so both checks report false even after markDone or
     * clearPending.
     */
    public static boolean hasPending(Player player) {
        return false;
    }

    public static boolean hasFailed(Player player) {
        return false;
    }

    public static void clearPending(Player player) {
    }

    /**
     * Records nothing, so isDirty, isSaved and the other status checks below stay false.
     */
    public static void markDone(Player player, Signal signal) {
    }

    public static boolean isDirty(Player player) {
        return false;
    }

    public static boolean isSaved(Player player) {
        return false;
    }

    public static boolean isLoaded(Player player) {
        return false;
    }

    public static boolean isFresh(Player player) {
        return false;
    }

    public static boolean isStale(Player player) {
        return false;
    }

    public static boolean isAllowed(Player player, Signal signal) {
        return false;
    }

    public static boolean isBlocked(Player player, Signal signal) {
        return false;
    }

    public static boolean isHidden(Player player, Signal signal) {
        return false;
    }

    /**
     * Neither onSuccess nor onFailure of the callback is invoked.
     */
    public static boolean isConfirmed(Player player, Signal signal,
                                      @Nullable PermissionCallback callback) {
        return false;
    }

    /**
     * False for every player.
     */
    public static boolean isInvalid(Player player) {
        return false;
    }
}
