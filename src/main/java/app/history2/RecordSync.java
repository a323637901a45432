package app.history2;

import java.util.Arrays;

import app.channel.BaseChannelUser;
import app.channel.Channel2;
import app.chat.SessionManager;
import app.contacts.model.ChannelUser;
import app.contacts.model.Contact;
import app.contacts.model.ContactNames;
import app.core2.AppState;

/**
 * Puts records downloaded from the server into the client's history. A record is keyed by its
 * contact and id (BaseItem.buildKey), so a later sync of the same record updates the item that an
 * earlier one made; a record of a message the history holds already (HistoryQueue.findRecord) is
 * left out.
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
     * holds the data to play (status 0). As HistoryRequest fills it, the record's id is the
     * message's time, its file name the sender (a channel's author), its channel its length (ms)
     * and its label the codec (its status is a channel's level); the chunks share the length.
     */
    public static void syncRecord(RecordInfo record, byte[][] chunks, Contact contact) {
        HistoryQueue history = history();
        if (history == null || record == null || contact == null) {
            return;
        }
        String id = BaseItem.buildKey(contact, record.getStartTime());
        BaseItem old = history.getItemById(id);
        if (old == null && history.findRecord(contact, record.getStartTime()) != null) {
            return;
        }
        RateState item;
        if (old instanceof RateState) {
            item = (RateState) old;
        } else {
            item = new RateState(record.getRecordId(), record.getFileName(), id, record.getPath(), record.getFileName(),
                    record.getChannel(), 0, (int) record.getSize(), contact.getName(), record.getFlags(), record.getTag());
            item.bind(contact, record.getType(), record.getLabel());
            item.setSender(contact instanceof Channel2 ? BaseChannelUser.createRegularUser(record.getFileName(), null) : null);
        }
        if (chunks != null) {
            item.init(record.getLabel(), record.getData(), Arrays.asList(chunks), record.getChannel() / chunks.length);
            item.setTimes(0, record.getRecordId());
        } else {
            item.setTimes(6, record.getRecordId());
        }
        history.addHistoryItem(item);
    }

    /**
     * A text record: the text (the record's key) from its sender (its file name), incoming unless
     * the user sent it; in a channel the sender is its author.
     */
    public static void syncText(RecordInfo record, Contact contact, String userName) {
        HistoryQueue history = history();
        if (history == null || record == null || contact == null || history.findRecord(contact, record.getStartTime()) != null) {
            return;
        }
        String sender = record.getFileName();
        ChannelUser author = contact instanceof Channel2 ? BaseChannelUser.createRegularUser(sender, null) : null;
        SavedTrack item = new SavedTrack(record.getRecordId(), BaseItem.buildKey(contact, record.getStartTime()),
                !ContactNames.namesEqual(sender, userName), contact.getNote(), contact.isPrivate(), author, record.getKey(), null, record.getFlags());
        item.setRecordingId(record.getStartTime());
        history.removeChat(item);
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
        if (old == null && history.findRecord(contact, record.getStartTime()) != null) {
            return;
        }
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
