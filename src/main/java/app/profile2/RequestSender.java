/*
 * Declares a sender of contact requests identified by name, optional hash, kind and timestamp. A
 * request can return a resource, run asynchronously or carry a payload, and the sender also takes
 * a retry limit, shutdown, error reports and a running check.
 */
package app.profile2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.avatar.StoredItem;
import app.util2.BooleanHolder;

public interface RequestSender {
    ReferencedResource sendRequest(@NonNull String contactName, @Nullable String contactHash, int kind, long timestamp, String imageLabel, LoadCallback callback, Object object, BooleanHolder guard);

    void sendAsync(@NonNull String contactName, @Nullable String contactHash, int kind, long timestamp);

    void sendPayload(@NonNull String contactName, @Nullable String contactHash, int kind, long timestamp, byte[] payload);

    /**
     * Keyed by a stored item instead of name and kind; the item may be null.
     */
    ReferencedResource sendWithHandler(@Nullable StoredItem item, @Nullable String contactHash, @Nullable LoadCallback callback, Object object, BooleanHolder guard);

    void setMaxRetries(int retries);

    void shutdown();

    void reportError(@NonNull String contactName, @Nullable String contactHash, int kind);
    boolean isRunning();
}
