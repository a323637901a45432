package app.chat;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import app.channel.ChatEntry;
import app.core.BaseComparator;
import app.crypto.Cipher;

/**
 * A live-message tunnel with a contact (TunnelOut to it, IncomingTunnel from it): its id, the
 * uptime when it was made and when it was last confirmed, its audio mode and key. TunnelManager
 * keeps tunnels sorted by contact.
 */
public abstract class ContactTunnelBase {
    private static final BaseComparator CONTACT_ORDER = new BaseComparator() {
        /**
         * Tunnels and contacts compare by their contact's id (kind and name).
         */
        @Override
        public int compare(Object a, Object b) {
            return idOf(a).compareTo(idOf(b));
        }
    };

    ChatEntry contact;
    int tunnelId;
    final long createdAt = SystemClock.elapsedRealtime();
    long updatedAt = createdAt;
    int mode;
    Cipher key;

    protected ContactTunnelBase(@NonNull ChatEntry contact) {
        this.contact = contact;
    }

    public static BaseComparator getContactComparator() {
        return CONTACT_ORDER;
    }

    private static String idOf(Object o) {
        Object c = (o instanceof ContactTunnelBase) ? ((ContactTunnelBase) o).contact : o;
        return (c instanceof ChatEntry) ? ((ChatEntry) c).getId() : "";
    }

    public final int getTunnelId() {
        return tunnelId;
    }

    @NonNull
    public abstract ChatEntry getContact();

    public abstract void setContact(@NonNull ChatEntry contact);
}
