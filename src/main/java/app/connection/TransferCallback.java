/*
 * Callback that receives either an error code and message or a batch of byte arrays, each with a
 * Network handle that may be null.
 */
package app.connection;

import androidx.annotation.Nullable;

public abstract interface TransferCallback {

    public abstract void onError(@Nullable Network handle, int code, @Nullable String message);

    public abstract void onData(@Nullable Network handle, @Nullable byte[][] data);
}
