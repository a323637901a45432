package app.profile2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.avatar.StoredItem;
import app.util2.BooleanHolder;

public interface RequestSender {
    /**
     * The first string argument is marked non-null and the second nullable. The same holds in
     * sendAsync, sendPayload and reportError.
     */
    ReferencedResource sendRequest(@NonNull String str, @Nullable String str2, int i, long j, String str3, LoadCallback dynamicLinkLauncher, Object obj, BooleanHolder booleanHolder);

    void sendAsync(@NonNull String str, @Nullable String str2, int i, long j);

    void sendPayload(@NonNull String str, @Nullable String str2, int i, long j, byte[] payload);

    ReferencedResource sendWithHandler(@Nullable StoredItem storedItem, @Nullable String str, @Nullable LoadCallback dynamicLinkLauncher, Object obj, BooleanHolder booleanHolder);

    void setMaxRetries(int i);

    void shutdown();

    void reportError(@NonNull String str, @Nullable String str2, int i);
    boolean isRunning();
}
