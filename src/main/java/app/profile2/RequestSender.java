package app.profile2;

import app.annotation.NonNull2;
import app.annotation.Nullable2;
import app.avatar.StoredItem;
import app.util2.BooleanHolder;

public interface RequestSender {
    /**
     * The first string argument is marked non-null and the second nullable. The same holds in
     * sendAsync, sendPayload and reportError.
     */
    Callback sendRequest(@NonNull2 String str, @Nullable2 String str2, int i, long j, String str3, DynamicLinkLauncher dynamicLinkLauncher, Object obj, BooleanHolder booleanHolder);

    void sendAsync(@NonNull2 String str, @Nullable2 String str2, int i, long j);

    void sendPayload(@NonNull2 String str, @Nullable2 String str2, int i, long j, byte[] payload);

    Callback sendWithHandler(@Nullable2 StoredItem storedItem, @Nullable2 String str, @Nullable2 DynamicLinkLauncher dynamicLinkLauncher, Object obj, BooleanHolder booleanHolder);

    void setMaxRetries(int i);

    void shutdown();

    void reportError(@NonNull2 String str, @Nullable2 String str2, int i);
    boolean isRunning();
}
