package app.chat;

import androidx.annotation.Nullable;

import app.history2.CachedItem;

import java.util.List;

/**
 * The history item of a voice message being recorded and sent (OutgoingMessage): it holds the
 * codec header and the recorded chunks the message fills it with.
 */
final class OutgoingItem extends CachedItem {
    private byte[] header;
    private List<byte[]> chunks;

    /** The message sets the item's tag, times and contents as it records. */
    OutgoingItem(OutgoingMessage message) {
    }

    @Override
    protected void setHeader(@Nullable byte[] value) {
        header = value;
    }

    @Override
    protected byte[] getHeader() {
        return header;
    }

    @Override
    protected void setChunks(@Nullable List<byte[]> value) {
        chunks = value;
    }

    @Override
    protected List<byte[]> getChunks() {
        return chunks;
    }
}
