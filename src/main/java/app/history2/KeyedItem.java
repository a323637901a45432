package app.history2;

import java.util.Map;

import app.util2.BooleanHolder;

final class KeyedItem extends RemoteMedia {
    private boolean incoming;
    private byte[] keyA;
    private byte[] keyB;

    KeyedItem(long j, String str, long j2, byte[] bArr, byte[] bArr2) {
        super(j, str, j2);
        this.keyA = bArr;
        this.keyB = bArr2;
    }

    @Override
    public final boolean isIncomingMessage() {
        return this.incoming;
    }

    @Override
    public final void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    @Override
    public final boolean writeTo(StreamBuffer streamBuffer, ImageCache imageCache) {
        byte[] bArr = this.keyA;
        if (bArr != null && this.keyB != null) {
            Map<String, BooleanHolder> load = imageCache.load(this, bArr, this.keyB);
            this.keyA = null;
            this.keyB = null;
            if (load == null || load.size() <= 0) {
                return false;
            }
        }
        return true;
    }
}
