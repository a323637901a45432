package app.connection;

import androidx.annotation.Nullable;

public abstract interface TransferCallback {

    public abstract void onError(@Nullable UploadHandle handle, int code, @Nullable String message);

    public abstract void onData(@Nullable UploadHandle handle, @Nullable byte[][] data);
}
