package app.history2;

import java.util.Arrays;

import app.chat.SessionManager;
import app.contacts.model.Contact;
import app.core2.AppState;

/**
 * Puts records downloaded from the server into the client's history. A record is keyed by its
 * contact and start time (BaseItem.buildKey), so a later sync of the same record updates the item
 * that an earlier one made.
 */
public final class RecordSync {
    private RecordSync() {
    }

    private static HistoryQueue history() {
        SessionManager client = AppState.getClient();
        return client != null ? client.getMessageView() : null;
    }

    /**
     * A voice record: without chunks it stands for a download under way (status 6), with them it
     * holds the data to play.
     */
    public static void syncRecord(RecordInfo record, byte[][] chunks, Contact contact) {
        HistoryQueue history = history();
        if (history == null || record == null || contact == null) {
            return;
        }
        String id = BaseItem.buildKey(contact, record.getStartTime());
        BaseItem old = history.getItemById(id);
        RateState item;
        if (old instanceof RateState) {
            item = (RateState) old;
        } else {
            item = new RateState(record.getStartTime(), record.getFileName(), id, record.getPath(), record.getFileName(),
                    record.getCount(), 0, (int) record.getSize(), contact.getName(), record.getFlags(), record.getTag());
            item.bind(contact, record.getType(), record.getLabel());
        }
        if (chunks != null) {
            item.init(record.getTag(), record.getData(), Arrays.asList(chunks), record.getChannel());
            item.setTimes(record.getStatus(), record.getEndTime());
        } else {
            item.setTimes(6, record.getEndTime());
        }
        history.addHistoryItem(item);
    }

    /**
     * An image record: the first reply holds the thumbnail, the second the image.
     */
    public static void syncPair(RecordInfo record, byte[][] thumbnail, byte[][] image, Contact contact) {
        HistoryQueue history = history();
        if (history == null || record == null || contact == null) {
            return;
        }
        String id = BaseItem.buildKey(contact, record.getStartTime());
        BaseItem old = history.getItemById(id);
        RemoteMedia item;
        if (old instanceof RemoteMedia) {
            item = (RemoteMedia) old;
        } else {
            item = new RemoteMedia(record.getStartTime(), id, contact.getNote(), null, record.getLabel());
            item.setServerId(record.getKey());
            item.setIncoming(true);
            history.removeChat(item);
        }
        history.updateMediaPreview(item, join(thumbnail), join(image));
    }

    private static byte[] join(byte[][] chunks) {
        if (chunks == null) {
            return null;
        }
        int length = 0;
        for (byte[] chunk : chunks) {
            length += chunk != null ? chunk.length : 0;
        }
        byte[] all = new byte[length];
        int at = 0;
        for (byte[] chunk : chunks) {
            if (chunk != null) {
                System.arraycopy(chunk, 0, all, at, chunk.length);
                at += chunk.length;
            }
        }
        return all;
    }
}
