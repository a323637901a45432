package app.connection;

import app.annotations.Nullable2;

public abstract interface TransferCallback {

    public abstract void onError(@Nullable2 UploadHandle handle, int code, @Nullable2 String message);

    public abstract void onData(@Nullable2 UploadHandle handle, @Nullable2 byte[][] data);
}
